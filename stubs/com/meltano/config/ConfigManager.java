/*
 * Stand-in for the platform's settings manager (com.meltano.config), which no registry serves.
 * Reads config-manager.properties from the class path; "approot" defaults to the folder of the
 * web application that holds WEB-INF/classes.
 */
package com.meltano.config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class ConfigManager {

	private static final String FILE = "config-manager.properties";

	private static ConfigManager instance;

	private final Properties props = new Properties();

	private ConfigManager() {
		try {
			URL url = ConfigManager.class.getClassLoader().getResource(FILE);
			if (url != null) {
				InputStream in = url.openStream();
				try {
					props.load(in);
				} finally {
					in.close();
				}
				if (props.getProperty("approot", "").trim().length() == 0 && "file".equals(url.getProtocol())) {
					File classes = new File(url.toURI()).getParentFile();
					props.setProperty("approot", classes.getParentFile().getParentFile().getAbsolutePath());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + FILE, e);
		}
	}

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	public String getConfigValue(String key) {
		return props.getProperty(key);
	}

	public String getConfigValue(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public boolean getConfigBooleanValue(String key) throws ConfigException {
		String value = props.getProperty(key);
		if (value == null) {
			throw new ConfigException("no setting " + key);
		}
		return Boolean.valueOf(value.trim()).booleanValue();
	}

	public boolean getConfigBooleanValue(String key, boolean defaultValue) {
		String value = props.getProperty(key);
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public int getConfigIntValue(String key) {
		return Integer.parseInt(props.getProperty(key).trim());
	}
}
