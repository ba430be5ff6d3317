/*
 * Stands in for Oracle's oracle.sql.CLOB (no ojdbc jar here), as the stand-in driver oracle.jdbc.OracleDriver
 * hands it out: the value of a CLOB column, in memory. Read from a "SELECT ... FOR UPDATE", it is a locator
 * of its row: what is written through it goes back to that row (on the same connection and transaction).
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB implements Clob {

	private String data;

	private final Connection conn;

	private final String update;

	private final Object rowid;

	/** conn, update (SQL with the value and the row id as parameters) and rowid: null when read-only */
	public CLOB(String data, Connection conn, String update, Object rowid) {
		this.data = data;
		this.conn = conn;
		this.update = update;
		this.rowid = rowid;
	}

	public long length() {
		return data.length();
	}

	public String getSubString(long pos, int length) {
		int from = (int) Math.min(Math.max(pos - 1, 0), data.length());
		return data.substring(from, Math.min(from + length, data.length()));
	}

	public Reader getCharacterStream() {
		return new StringReader(data);
	}

	public Reader getCharacterStream(long pos, long length) {
		return new StringReader(getSubString(pos, (int) length));
	}

	public InputStream getAsciiStream() {
		return new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII));
	}

	public long position(String pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long position(Clob pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	/** Overwrites from pos (1-based; 0 is taken as 1) and stores the value in the row. */
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		int from = (int) Math.max(pos - 1, 0);
		StringBuilder b = new StringBuilder(data);
		while (b.length() < from) {
			b.append(' ');
		}
		b.replace(from, Math.min(from + len, b.length()), str.substring(offset, offset + len));
		data = b.toString();
		store();
		return len;
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/** A writer that writes from pos when it is closed. */
	public Writer setCharacterStream(final long pos) {
		return new StringWriter() {
			public void close() throws IOException {
				try {
					setString(pos, toString());
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		};
	}

	public Writer getCharacterOutputStream() {
		return setCharacterStream(1);
	}

	public void truncate(long len) throws SQLException {
		data = data.substring(0, (int) len);
		store();
	}

	public void free() {
	}

	private void store() throws SQLException {
		if (conn == null) {
			throw new SQLException("CLOB not selected FOR UPDATE is read-only");
		}
		PreparedStatement ps = conn.prepareStatement(update);
		try {
			ps.setCharacterStream(1, new StringReader(data));
			ps.setObject(2, rowid);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
