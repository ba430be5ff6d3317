/*
 * Stands in for Oracle's JDBC driver (oracle.jdbc.OracleDriver; no ojdbc jar here). URL
 * "jdbc:oracle:h2:<H2 URL with MODE=Oracle>": every call is handed on to H2, which adds only what the
 * code's Oracle SQL needs and H2 lacks: EMPTY_CLOB()/EMPTY_BLOB(), USER_TABLES, CONNECT BY PRIOR ...
 * START WITH (rewritten to a recursive WITH), and LOB locators: a CLOB/BLOB read from a
 * "SELECT ... FOR UPDATE", or read in a transaction with its table's primary key, is an oracle.sql.CLOB/BLOB
 * that writes back to its row; other LOB reads give the same classes, read-only. bboss picks its Oracle adapter from this class name. The system property
 * eform.db, when set, replaces the H2 URL up to its first ';' (tests: mem:eform).
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class OracleDriver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:oracle:h2:";

	/** the extra column that FOR UPDATE queries carry: the row's H2 _ROWID_ */
	private static final String ROWID = "ORA_ROWID__";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String h2 = url.substring(PREFIX.length());
		if (System.getProperty("eform.db") != null) { // e.g. mem:eform for tests
			h2 = System.getProperty("eform.db") + (h2.indexOf(';') < 0 ? "" : h2.substring(h2.indexOf(';')));
		}
		Connection conn = org.h2.Driver.load().connect("jdbc:h2:" + h2, info);
		return (Connection) proxy(Connection.class, new Handler(conn, null, false));
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private static Object proxy(Class<?> type, Handler h) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	/** Wraps a Connection, a Statement or a ResultSet of H2. */
	private static class Handler implements InvocationHandler {
		final Object target;
		final Connection conn; // proxy of the connection (null for the connection itself)
		boolean forUpdate; // statement: the last SQL run was a FOR UPDATE; result set: it comes from one

		Handler(Object target, Connection conn, boolean forUpdate) {
			this.target = target;
			this.conn = conn;
			this.forUpdate = forUpdate;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			boolean fu = false;
			if (args != null && args.length > 0 && args[0] instanceof String && !(target instanceof ResultSet)
					&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
				fu = FOR_UPDATE.matcher(mask((String) args[0])).find();
				args[0] = rewrite((String) args[0]);
				if (target instanceof Statement) {
					forUpdate = fu;
				}
			}
			Object r;
			try {
				r = m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (r instanceof Statement && !name.equals("getStatement")) {
				return proxy(m.getReturnType(), new Handler(r, conn == null ? (Connection) proxy : conn, fu));
			}
			if (r instanceof ResultSet && target instanceof Statement) {
				return proxy(ResultSet.class, new Handler(r, conn, forUpdate));
			}
			if (r instanceof Connection && conn != null) {
				return conn;
			}
			if ((r instanceof Clob || r instanceof Blob) && target instanceof ResultSet) {
				return lob((ResultSet) target, args[0], r);
			}
			return r;
		}

		/**
		 * A LOB read from a result set, as an oracle.sql CLOB/BLOB; writable when selected FOR UPDATE, or read in
		 * a transaction (which holds the lock of a row it wrote) with its table's primary key in the result set.
		 */
		private Object lob(ResultSet rs, Object column, Object value) throws SQLException {
			Connection h2 = null;
			String update = null;
			Object rowid = null;
			int col = column instanceof String ? rs.findColumn((String) column) : ((Integer) column).intValue();
			ResultSetMetaData md = rs.getMetaData();
			Connection own = rs.getStatement().getConnection();
			String key = forUpdate ? "_ROWID_" : own.getAutoCommit() ? null : primaryKey(own, md, col);
			if (key != null && (forUpdate || hasColumn(md, key))) {
				h2 = own;
				update = "UPDATE \"" + md.getSchemaName(col) + "\".\"" + md.getTableName(col) + "\" SET \""
						+ md.getColumnName(col) + "\" = ? WHERE " + (forUpdate ? key : "\"" + key + "\"") + " = ?";
				rowid = rs.getObject(forUpdate ? ROWID : key);
			}
			if (value instanceof Clob) {
				Clob c = (Clob) value;
				return new CLOB(c.getSubString(1, (int) c.length()), h2, update, rowid);
			}
			Blob b = (Blob) value;
			return new BLOB(b.getBytes(1, (int) b.length()), h2, update, rowid);
		}
	}

	private static boolean hasColumn(ResultSetMetaData md, String name) throws SQLException {
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (name.equalsIgnoreCase(md.getColumnName(i))) {
				return true;
			}
		}
		return false;
	}

	/** the single-column primary key of the column's table, or null */
	private static String primaryKey(Connection c, ResultSetMetaData md, int col) throws SQLException {
		ResultSet pk = c.getMetaData().getPrimaryKeys(null, md.getSchemaName(col), md.getTableName(col));
		try {
			String key = pk.next() ? pk.getString("COLUMN_NAME") : null;
			return key == null || pk.next() ? null : key;
		} finally {
			pk.close();
		}
	}

	private static final Pattern FOR_UPDATE = Pattern.compile("(?i)\\bfor\\s+update\\b");
	private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\b");
	private static final Pattern CONNECT_BY = Pattern.compile("(?i)\\bconnect\\s+by\\b");
	private static final Pattern HIERARCHY = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+([\\w.$#]+)"
			+ "(?:\\s+(?!where\\b|start\\b|connect\\b)(\\w+))?(?:\\s+where\\s+(.+?))?(?:\\s+start\\s+with\\s+(.+?))?"
			+ "\\s+connect\\s+by\\s+prior\\s+([\\w.$#]+)\\s*=\\s*([\\w.$#]+)(?:\\s+start\\s+with\\s+(.+?))?\\s*");
	private static final Pattern WORDS = Pattern.compile("(?i)\\b(?:empty_(clob|blob)\\s*\\(\\s*\\)|user_tables\\b)");

	/** Oracle SQL as H2 takes it. */
	static String rewrite(String sql) {
		List<String> ctes = new ArrayList<String>();
		Matcher cb;
		while ((cb = CONNECT_BY.matcher(mask(sql))).find()) {
			String masked = mask(sql);
			int start = cb.start(), end = cb.start();
			for (int d = 0; start > 0; start--) {
				char ch = masked.charAt(start - 1);
				if (ch == '(' && d-- == 0) {
					break;
				}
				d += ch == ')' ? 1 : 0;
			}
			for (int d = 0; end < masked.length(); end++) {
				char ch = masked.charAt(end);
				if (ch == ')' && d-- == 0) {
					break;
				}
				d += ch == '(' ? 1 : 0;
			}
			Matcher h = HIERARCHY.matcher(masked.substring(start, end));
			if (!h.matches()) {
				break; // left to H2, which reports it
			}
			String[] g = new String[9];
			for (int i = 1; i <= 8; i++) {
				g[i] = h.group(i) == null ? null : sql.substring(start + h.start(i), start + h.end(i));
			}
			String cte = "cb" + ctes.size() + "__";
			String from = g[2] + (g[3] == null ? "" : " " + g[3]);
			String rowid = (g[3] == null ? g[2] : g[3]) + "._ROWID_";
			ctes.add(cte + "(rid__, key__, lvl__) AS (SELECT " + rowid + ", " + g[6] + ", 1 FROM " + from + " WHERE "
					+ (g[5] != null ? g[5] : g[8]) + " UNION ALL SELECT " + rowid + ", " + g[6] + ", " + cte
					+ ".lvl__ + 1 FROM " + from + " JOIN " + cte + " ON " + g[7] + " = " + cte + ".key__ WHERE "
					+ cte + ".lvl__ < 1000)");
			sql = sql.substring(0, start) + " SELECT " + g[1] + " FROM " + from + " WHERE " + rowid
					+ " IN (SELECT rid__ FROM " + cte + ")" + (g[4] == null ? "" : " AND (" + g[4] + ")")
					+ sql.substring(end);
		}
		if (!ctes.isEmpty()) {
			sql = "WITH RECURSIVE " + String.join(", ", ctes) + " " + sql;
		}
		String masked = mask(sql);
		if (FOR_UPDATE.matcher(masked).find()) {
			Matcher f = FROM.matcher(masked);
			if (f.find()) {
				sql = sql.substring(0, f.start()) + ", _ROWID_ AS " + ROWID + " " + sql.substring(f.start());
				masked = mask(sql);
			}
		}
		StringBuilder out = new StringBuilder();
		Matcher w = WORDS.matcher(masked);
		int last = 0;
		while (w.find()) {
			out.append(sql, last, w.start());
			out.append(w.group(1) != null ? "CAST(X'' AS " + w.group(1).toUpperCase() + ")"
					: "(SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA"
							+ " AND TABLE_TYPE = 'BASE TABLE')");
			last = w.end();
		}
		return out.append(sql.substring(last)).toString();
	}

	/** The SQL with the insides of its quoted literals and names blanked, so that only its words match. */
	private static String mask(String sql) {
		StringBuilder b = new StringBuilder(sql);
		char quote = 0;
		for (int i = 0; i < b.length(); i++) {
			char ch = b.charAt(i);
			if (quote == 0 && (ch == '\'' || ch == '"')) {
				quote = ch;
			} else if (ch == quote) {
				quote = 0;
			} else if (quote != 0) {
				b.setCharAt(i, '_');
			}
		}
		return b.toString();
	}
}
