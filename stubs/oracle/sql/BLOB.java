/*
 * Stands in for Oracle's oracle.sql.BLOB (no ojdbc jar here), as the stand-in driver oracle.jdbc.OracleDriver
 * hands it out: the value of a BLOB column, in memory. Read from a "SELECT ... FOR UPDATE", it is a locator
 * of its row: what is written through it goes back to that row (on the same connection and transaction).
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class BLOB implements Blob {

	private byte[] data;

	private final Connection conn;

	private final String update;

	private final Object rowid;

	/** conn, update (SQL with the value and the row id as parameters) and rowid: null when read-only */
	public BLOB(byte[] data, Connection conn, String update, Object rowid) {
		this.data = data;
		this.conn = conn;
		this.update = update;
		this.rowid = rowid;
	}

	public long length() {
		return data.length;
	}

	public byte[] getBytes(long pos, int length) {
		int from = (int) Math.min(Math.max(pos - 1, 0), data.length);
		return Arrays.copyOfRange(data, from, Math.min(from + length, data.length));
	}

	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(data);
	}

	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(getBytes(pos, (int) length));
	}

	public long position(byte[] pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long position(Blob pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	/** Overwrites from pos (1-based; below 1 is refused, as by Oracle) and stores the value in the row. */
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		if (pos < 1) {
			throw new SQLException("Invalid argument(s) in call: pos " + pos);
		}
		int from = (int) Math.max(pos - 1, 0);
		if (from + len > data.length) {
			data = Arrays.copyOf(data, from + len);
		}
		System.arraycopy(bytes, offset, data, from, len);
		store();
		return len;
	}

	/** A stream that writes from pos when it is closed. */
	public OutputStream setBinaryStream(final long pos) {
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				try {
					setBytes(pos, toByteArray());
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		};
	}

	public OutputStream getBinaryOutputStream() {
		return setBinaryStream(1);
	}

	public int getChunkSize() {
		return 8192;
	}

	public void truncate(long len) throws SQLException {
		data = Arrays.copyOf(data, (int) len);
		store();
	}

	public void free() {
	}

	private void store() throws SQLException {
		if (conn == null) {
			throw new SQLException("BLOB not selected FOR UPDATE is read-only");
		}
		PreparedStatement ps = conn.prepareStatement(update);
		try {
			ps.setBytes(1, data);
			ps.setObject(2, rowid);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
