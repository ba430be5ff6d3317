/*
 * Stand-in for Enhydra's com.lutris.appserver.server.sql.DBConnection, which no registry serves:
 * the two members the code calls.
 */
package com.lutris.appserver.server.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface DBConnection {

	ResultSet executeQuery(String sql) throws SQLException;

	PreparedStatement prepareStatement(String sql) throws SQLException;
}
