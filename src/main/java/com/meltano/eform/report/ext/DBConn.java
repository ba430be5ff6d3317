package com.meltano.eform.report.ext;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import com.frameworkset.common.poolman.DBUtil;

/**
 * Opens a JDBC connection of a bboss pool (poolman.xml): the default pool or a named one. The caller owns
 * the connection and closes it, or calls close() here.
 */
public class DBConn {
	private static final Logger logger = Logger.getLogger(DBConn.class.getName());

	private Connection conn;

	public Connection open() {
		return open(null);
	}

	public Connection open(String dbName) {
		try {
			conn = dbName == null ? DBUtil.getConection() : DBUtil.getConection(dbName);
			return conn;
		} catch (SQLException e) {
			throw new IllegalStateException("cannot open a connection of pool " + dbName, e);
		}
	}

	public void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error("close", e);
			}
			conn = null;
		}
	}
}
