/*
 * Stand-in for the platform's operation log (com.meltano.sysmgrcore.manager.LogManager).
 * A module's operations are logged when its td_sm_logmodule row has status '1'; log() then adds a
 * td_sm_log row.
 */
package com.meltano.sysmgrcore.manager;

import java.sql.SQLException;

import org.apache.log4j.Logger;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.sysmgrcore.exception.ManagerException;

public class LogManager {

	private static final Logger logger = Logger.getLogger(LogManager.class);

	public boolean enabledlog(String module) {
		try {
			return "1".equals(SQLExecutor.queryField("select status from td_sm_logmodule where logmodule = ?", module));
		} catch (SQLException e) {
			logger.error("enabledlog " + module, e);
			return false;
		}
	}

	public void log(String operUser, String operContent, String operModule, String operSource) throws ManagerException {
		if (!enabledlog(operModule))
			return;
		try {
			SQLExecutor.insert("insert into td_sm_log (log_id, log_operuser, log_content, oper_module, log_visitorial, log_opertime)"
					+ " values (seq_td_sm_log.nextval, ?, ?, ?, ?, sysdate)", operUser, operContent, operModule, operSource);
		} catch (SQLException e) {
			throw new ManagerException("log failed", e);
		}
	}
}
