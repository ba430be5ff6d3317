/*
 * Stand-in for the platform's com.meltano.epp.util.AppIdThreadLocal, which no registry serves: the id of
 * the application the current request works for. Here there is one application, named by the setting
 * app.id (config-manager.properties).
 */
package com.meltano.epp.util;

import com.meltano.config.ConfigManager;

public class AppIdThreadLocal {

	public static String get() {
		return ConfigManager.getInstance().getConfigValue("app.id");
	}
}
