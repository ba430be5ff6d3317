/*
 * Stand-in for the platform's com.meltano.epp.util.EgpManager, which no registry serves: the bboss pool
 * names of the platform (designer) database and of the application database, from the settings
 * egp.dbname and app.dbname (config-manager.properties).
 */
package com.meltano.epp.util;

import com.meltano.config.ConfigManager;

public class EgpManager {

	public static String getEgpDBName() {
		return ConfigManager.getInstance().getConfigValue("egp.dbname");
	}

	public static String getAppDBName() {
		return ConfigManager.getInstance().getConfigValue("app.dbname");
	}
}
