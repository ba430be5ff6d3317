/*
 * Stand-in for the platform's settings exception (com.meltano.config), which no registry serves.
 */
package com.meltano.config;

public class ConfigException extends Exception {

	public ConfigException(String message) {
		super(message);
	}
}
