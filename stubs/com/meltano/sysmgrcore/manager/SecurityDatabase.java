/*
 * Stand-in for the platform's factory of system-management services
 * (com.meltano.sysmgrcore.manager.SecurityDatabase), which no registry serves.
 */
package com.meltano.sysmgrcore.manager;

public class SecurityDatabase {

	public static LogManager getLogManager() {
		return new LogManager();
	}

	public static UserManager getUserManager() {
		return new UserManager();
	}

	public static OrgManager getOrgManager() {
		return new OrgManager();
	}

	public static JobManager getJobManager() {
		return new JobManager();
	}
}
