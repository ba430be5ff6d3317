/*
 * Stand-in for the platform's checked business exception of system management
 * (com.meltano.sysmgrcore.exception.ManagerException), which no registry serves.
 */
package com.meltano.sysmgrcore.exception;

public class ManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
