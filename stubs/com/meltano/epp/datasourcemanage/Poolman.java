/*
 * Stand-in for the platform's data-source entry (com.meltano.epp.datasourcemanage.Poolman):
 * one configured bboss pool.
 */
package com.meltano.epp.datasourcemanage;

public class Poolman {

	private final String dbname;

	public Poolman(String dbname) {
		this.dbname = dbname;
	}

	public String getDbname() {
		return dbname;
	}
}
