/*
 * Stand-in for the platform's module configuration (com.meltano.epp.menuconfigure.EppModuleManager):
 * whether a module (td_epp_module) of an application refers to an object; a null application id
 * looks at every application.
 */
package com.meltano.epp.menuconfigure;

import java.sql.SQLException;

import org.apache.log4j.Logger;

import com.frameworkset.common.poolman.SQLExecutor;

public class EppModuleManager {

	private static final Logger logger = Logger.getLogger(EppModuleManager.class);

	public boolean isIdEquals(String appId, String objId, String objType) {
		try {
			return !"0".equals(SQLExecutor.queryField("select count(*) from td_epp_module where obj_id = ? and obj_type = ?"
					+ " and (app_id = ? or ? is null)", objId, objType, appId, appId));
		} catch (SQLException e) {
			logger.error("isIdEquals " + objId, e);
			return false;
		}
	}
}
