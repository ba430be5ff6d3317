/*
 * Runs one SQL query on a connection supplied by the caller and reads the result row by row.
 * executeQuery stores the column names and JDBC type codes, next copies the current row into
 * rowData, and the getters read or convert values from that copy by zero-based column index. Calls
 * go in the order executeQuery, then next until it returns false, then close. Conversions depend
 * on each column's JDBC type code, so the same getter can give a string, a number, 0 or
 * XML-escaped text. close releases the statement and result set but leaves the connection open.
 */
package com.meltano.eform.util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

/**
 * <p>
 * Description: 数据库表查询类
 * </p>
 */

public class DBTableModel {

	/**
	 * Owned by the caller; close releases only the statement and result set.
	 */
	private Connection connection = null;

	/**
	 * Field columnNames
	 */
	private String[] columnNames;

	/**
	 * Field columnTypes
	 */
	private String[] columnTypes;

	/**
	 * Field columnTypeInts
	 */
	private int[] columnTypeInts;

	/**
	 * Field columnCount
	 */
	private int columnCount;

	/**
	 * Field rowCount
	 */
	private int rowCount;

	/**
	 * Field rowData
	 */
	private Object[] rowData;

	/**
	 * The statement and result set are created by executeQuery and released by close.
	 */
	private Statement statement = null;

	private ResultSet resultSet = null;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance with the pattern
	 * yyyy-MM-dd HH:mm:ss.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateformater = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * construct a empty table.
	 */
	public DBTableModel(Connection conn) {
		columnNames = null;
		columnTypes = null;
		columnTypeInts = null;
		columnCount = 0;
		rowCount = 0;
		rowData = null;
		statement = null;
		resultSet = null;
		// Only the connection is stored; column metadata and row data stay empty until
		// executeQuery runs.
		connection = conn;
	}

	/**
	 * execute a query sql statement.
	 */
	public void executeQuery(String sql) throws Exception {

		ResultSetMetaData metaData = null;

		// if there are no database to connect, then return.
		if (connection == null) {
			// With no connection nothing runs and no exception is thrown, so the metadata stays as
			// the constructor left it.
			System.err.println("There is no database to execute the query.");
			return;
		}

		statement = connection.createStatement();

		int maxRows = statement.getMaxRows();
		// getMaxRows returns 0 when no row limit is set; with a limit, the fetch size becomes that
		// limit capped at 500, e.g. 120 stays 120 and 2000 becomes 500.
		if (maxRows > 0) {
			statement.setFetchSize(maxRows < 500 ? maxRows : 500);
		}

		// execute the query statement.
		resultSet = statement.executeQuery(sql);

		// retrieve the meta information of the result table.
		metaData = resultSet.getMetaData();

		int column;
		columnCount = metaData.getColumnCount();
		columnNames = new String[columnCount];
		columnTypes = new String[columnCount];
		columnTypeInts = new int[columnCount];
		for (column = 0; column < columnCount; ++column) {
			// JDBC columns are numbered from 1 while these arrays start at 0, hence column + 1.
			columnNames[column] = metaData.getColumnName(column + 1);
			columnTypes[column] = metaData.getColumnTypeName(column + 1);
			columnTypeInts[column] = metaData.getColumnType(column + 1);
		}

		// One row buffer, overwritten in place by each successful next call.
		rowData = new Object[columnCount];
	}

	public void close() {
		try {
			// Null members are skipped, so close can be called before executeQuery; SQL errors
			// while closing are swallowed.
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
		} catch (SQLException e) {
		}
	}

	public boolean next() {
		try {
			// Each column of the new row is copied into rowData; any exception prints a trace and
			// returns false, which callers cannot tell apart from the end of the rows.
			if (resultSet.next()) {
				for (int i = 0; i < columnCount; ++i) {
					rowData[i] = resultSet.getObject(i + 1);
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Method getColumnName
	 * 
	 * @param column
	 * 
	 * @return String
	 * 
	 */
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/**
	 * 根据列名称，得到列的索引
	 * 
	 * @param columnName
	 *            列名称
	 * @return 列的索引号, 如果没找到，返回-1
	 */
	public int getColumnIndexByName(String columnName) {
		int result = -1;

		// Matching ignores case and the first match wins, e.g. "NAME" finds a column named "name".
		for (int i = 0; i < columnCount; ++i) {
			if (columnNames[i].compareToIgnoreCase(columnName) == 0) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Method getColumnNames
	 * 
	 * @return String[]
	 * 
	 */
	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * Method getColumnType
	 * 
	 * @param column
	 * 
	 * @return String
	 * 
	 */
	public String getColumnType(int column) {
		return columnTypes[column];
	}

	/**
	 * Method getColumnTypes
	 * 
	 * @return String[]
	 * 
	 */
	public String[] getColumnTypes() {
		return columnTypes;
	}

	/**
	 * Method getColumnClass
	 * 
	 * @param column
	 * 
	 * @return Class
	 * 
	 */
	public Class getColumnClass(int column) {
		Class result = Object.class;

		// All date and time types map to java.sql.Date, all decimal and floating kinds to Double,
		// and codes not listed to Object.
		switch (columnTypeInts[column]) {
		case java.sql.Types.BIT:
			result = java.lang.Boolean.class;
			break;
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
			result = java.lang.Integer.class;
			break;
		case java.sql.Types.BIGINT:
			result = java.lang.Long.class;
			break;
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			result = Date.class;
			break;
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
			result = java.lang.Double.class;
			break;
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
			result = java.lang.String.class;
			break;
		default:
			result = Object.class;
		}

		return result;

	}

	/**
	 * Method getColumnCount
	 * 
	 * @return int
	 * 
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Method getColumnTypeInt
	 * 
	 * @param column
	 * 
	 * @return int
	 * 
	 */
	public int getColumnTypeInt(int column) {
		return columnTypeInts[column];
	}

	/**
	 * Method getValueAt
	 * 
	 * @param column
	 * 
	 * @return Object
	 * 
	 */
	public Object getValueAt(int column) {
		return rowData[column];
	}

	/**
	 * Method dbRepresentation
	 * 
	 * @param column
	 * @param value
	 * 
	 * @return String
	 * 
	 */
	public String dbRepresentation(int column, Object value) {
		String result = "";

		switch (columnTypeInts[column]) {
		case java.sql.Types.BIT:
			// BIT values are written as "1" for true and "0" for false.
			result = ((Boolean) value).booleanValue() ? "1" : "0";
			break;
		case java.sql.Types.INTEGER:
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			result = value.toString();
			break;
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			// Date and time values use the per-thread yyyy-MM-dd HH:mm:ss format.
			result = dateformater.get().format(value);
			break;
		default:
			result = value.toString();
		}

		return result;
	}

	/**
	 * Method getStringValue
	 * 
	 * @param column
	 * 
	 * @return String
	 * 
	 */
	public String getStringValue(int column) {
		Object obj = getValueAt(column);

		// A SQL NULL reads as "" here, while getNullableStringValue returns null for it.
		if (obj == null) {
			return "";
		}

		return dbRepresentation(column, obj);
	}

	/**
	 * Method getDoubleValue
	 * 
	 * @param column
	 * 
	 * @return double
	 * 
	 */
	public double getDoubleValue(int column) {
		Object obj = getValueAt(column);

		// Null, BIT, date and time, and unlisted types give 0; string columns are parsed, and a
		// non-numeric string throws NumberFormatException to the caller.
		if (obj == null) {
			return 0;
		}

		switch (columnTypeInts[column]) {
		case java.sql.Types.BIT:
			return 0;
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
			return ((Integer) obj).doubleValue();
		case java.sql.Types.BIGINT:
			return ((Long) obj).doubleValue();
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			return ((Number) obj).doubleValue();
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			return 0;
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
			return ((Number) obj).doubleValue();
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
			return Double.parseDouble(((String) obj));
		default:
			return 0;
		}
	}

	/**
	 * Method getLongValue
	 * 
	 * @param column
	 * 
	 * @return long
	 * 
	 */
	public long getLongValue(int column) {
		Object obj = getValueAt(column);

		if (obj == null) {
			return 0;
		}

		// The type rules match getDoubleValue; fractional values are truncated by longValue, so
		// 3.9 gives 3, but the string "3.9" throws because Long.parseLong accepts only whole
		// numbers.
		switch (columnTypeInts[column]) {
		case java.sql.Types.BIT:
			return 0;
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
			return ((Integer) obj).longValue();
		case java.sql.Types.BIGINT:
			return ((Long) obj).longValue();
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			return ((Number) obj).longValue();
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			return 0;
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
			return ((Number) obj).longValue();
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
			return Long.parseLong(((String) obj));
		default:
			return 0;
		}
	}

    /**
     * Method getIntValue
     *
     * @param column
     *
     * @return int
     *
     */
    public int getIntValue(int column) {
    	Object obj = getValueAt(column);

        if (obj == null) {
            return 0;
        }

        // Unlike the double and long getters, any conversion failure here returns 0, e.g. the
        // string "abc" in a VARCHAR column.
        try {
        	switch (columnTypeInts[column]) {
	        case java.sql.Types.BIT:
	            return 0;
	        case java.sql.Types.TINYINT:
	        case java.sql.Types.INTEGER:
	        case java.sql.Types.SMALLINT:
	            return ((Integer) obj).intValue();
	        case java.sql.Types.BIGINT:
	            // Values outside int range keep only their low 32 bits, so 4294967297 (2^32 + 1)
	            // gives 1.
	            return ((Long) obj).intValue();
	        case java.sql.Types.DECIMAL:
	        case java.sql.Types.NUMERIC:
	            return ((Number) obj).intValue();
	        case java.sql.Types.DATE:
	        case java.sql.Types.TIME:
	        case java.sql.Types.TIMESTAMP:
	            return 0;
	        case java.sql.Types.FLOAT:
	        case java.sql.Types.REAL:
	        case java.sql.Types.DOUBLE:
	            return ((Number) obj).intValue();
	        case java.sql.Types.VARCHAR:
	        case java.sql.Types.LONGVARCHAR:
	        case java.sql.Types.CHAR:
	            return Integer.parseInt(((String) obj));
	        default:
	            return 0;
	        }
        } catch (Exception ex) {
            return 0;
        }

    }

	/**
	 * Method getXMLStringValue
	 * 
	 * @param column
	 * 
	 * @return String
	 * 
	 */
	public String getXMLStringValue(int column) {
		// The value is trimmed before escaping, and a SQL NULL gives "".
		return htmlEncode(getStringValue(column).trim());
	}

	public static String htmlEncode(String text) {
		StringBuffer textBuf = new StringBuffer(text);

		int i = 0;
		// Each of < > & ' " is replaced in place, and the index then moves onto the entity's
		// closing ';', so an inserted & is never escaped again; "a<b" becomes "a&lt;b".
		while (i < textBuf.length()) {
			if (textBuf.charAt(i) == '<') {
				textBuf.replace(i, i + 1, "&lt;");
				i += 3;
			} else if (textBuf.charAt(i) == '>') {
				textBuf.replace(i, i + 1, "&gt;");
				i += 3;
			} else if (textBuf.charAt(i) == '&') {
				textBuf.replace(i, i + 1, "&amp;");				
				i += 4; 
			} else if (textBuf.charAt(i) == '\'') { 
				textBuf.replace(i, i + 1, "&apos;");
				i += 5; 
			} else if (textBuf.charAt(i) == '\"') { 
				textBuf.replace(i, i + 1, "&quot;");
				i += 5; 
			} else { 
				//scan the text
				i++; 
			}  
		}   

		return textBuf.toString(); 
	}    

	/**
	 * Method getStringValue
	 * 
	 * @param columnName
	 * 
	 * @return String
	 * @throws Exception 
	 * 
	 */
	public String getStringValue(String columnName) throws Exception {
		int column = getColumnIndexByName(columnName);
		// -1 means no column matched, and it is turned into an exception naming the column instead
		// of reaching the array.
		if (column == -1) {
			throw new Exception("列 " + columnName + " 不存在");
		}
		return getStringValue(column);
	}

	/**
	 * <p>描述:返回本对象实体对应的Resultset的对列值... </p>
	 * @param column
	 * @return
	 */
	public String getNullableStringValue(int column) {
		Object obj = getValueAt(column);

		// Same as getStringValue(int) except that a SQL NULL stays null instead of becoming "".
		if (obj == null) {
			return null;
		}

		return dbRepresentation(column, obj);
	}

}
