/*
 * Wraps one connection from the app's data source: OpenConnection first, then any number of
 * ExecuteQuery calls, then CloseConnection. Each statement is kept so the close step can close it,
 * and with it its result set, before the connection.
 */
package com.meltano.iWebOffice2006;

import com.frameworkset.common.poolman.DBUtil;
import com.meltano.epp.util.EgpManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 办公文档模板的数据库连接：在应用数据源上打开连接、执行查询、关闭连接。
 */
public class iDBManager2000 {
	private static final Logger logger = Logger.getLogger(iDBManager2000.class.getName());

	private Connection conn;
	private List<Statement> statements = new ArrayList<Statement>();

	public boolean OpenConnection() {
		try {
			// Failure is logged and returned as false; conn is then unset, so ExecuteQuery must
			// not follow.
			conn = DBUtil.getConection(EgpManager.getAppDBName());
			return true;
		} catch (SQLException e) {
			logger.error("打开数据库连接失败", e);
			return false;
		}
	}

	public ResultSet ExecuteQuery(String sql) throws SQLException {
		Statement st = conn.createStatement();
		statements.add(st);
		return st.executeQuery(sql);
	}

	public void CloseConnection() {
		try {
			for (Statement st : statements) {
				st.close();
			}
			// Dropping the closed statements lets the object be opened and used again.
			statements.clear();
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error("关闭数据库连接失败", e);
		}
	}
}
