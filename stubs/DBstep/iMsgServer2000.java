/*
 * Stand-in for DBstep.iMsgServer2000, the message package class of the iWebOffice 2006 editor control
 * (its vendor's library, which no registry serves). Its own plain format, not the vendor's:
 *   line 1:  "iMsgServer2000 <text length> <error length> <file length>\n" (decimal byte counts)
 *   text:    UTF-8 lines "NAME=value\n"; in a value, \ is written \\, CR \r and LF \n
 *   error:   the error message, UTF-8
 *   file:    the file body, as is
 * A package that does not parse leaves the object empty. The field STATUS is, with the error, the
 * package's outcome: MsgTextClear clears the other fields (the server sets STATUS, then clears the text
 * so that the reply carries only the status and the error).
 */
package DBstep;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class iMsgServer2000 {

	private static final String HEAD = "iMsgServer2000";

	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private String error = "";
	private byte[] file = new byte[0];

	/** Reads a package; anything that is not one leaves no fields, no error and no file. */
	public void MsgVariant(byte[] pkg) {
		fields.clear();
		error = "";
		file = new byte[0];
		try {
			int nl = indexOf(pkg, (byte) '\n');
			String[] head = new String(pkg, 0, nl, StandardCharsets.UTF_8).split(" ");
			if (head.length != 4 || !HEAD.equals(head[0])) {
				return;
			}
			int text = Integer.parseInt(head[1]), err = Integer.parseInt(head[2]), body = Integer.parseInt(head[3]);
			int pos = nl + 1;
			if (text < 0 || err < 0 || body < 0 || pos + text + err + body != pkg.length) {
				return;
			}
			Map<String, String> read = new LinkedHashMap<String, String>();
			for (String line : new String(pkg, pos, text, StandardCharsets.UTF_8).split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					read.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
				} else if (line.length() > 0) {
					return;
				}
			}
			fields.putAll(read);
			error = new String(pkg, pos + text, err, StandardCharsets.UTF_8);
			file = new byte[body];
			System.arraycopy(pkg, pos + text + err, file, 0, body);
		} catch (RuntimeException e) {
			fields.clear();
		}
	}

	/** Writes the package. */
	public byte[] MsgVariant() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			text.append(e.getKey()).append('=').append(escape(e.getValue())).append('\n');
		}
		byte[] t = text.toString().getBytes(StandardCharsets.UTF_8);
		byte[] r = error.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] h = (HEAD + " " + t.length + " " + r.length + " " + file.length + "\n").getBytes(StandardCharsets.UTF_8);
		out.write(h, 0, h.length);
		out.write(t, 0, t.length);
		out.write(r, 0, r.length);
		out.write(file, 0, file.length);
		return out.toByteArray();
	}

	/** The value of a field, "" when it is absent. */
	public String GetMsgByName(String name) {
		String v = fields.get(name);
		return v == null ? "" : v;
	}

	public void SetMsgByName(String name, String value) {
		fields.put(name, value == null ? "" : value);
	}

	public void MsgError(String error) {
		this.error = error == null ? "" : error;
	}

	public String MsgError() {
		return error;
	}

	public void MsgTextClear() {
		String status = fields.get("STATUS");
		fields.clear();
		if (status != null) {
			fields.put("STATUS", status);
		}
	}

	public void MsgFileClear() {
		file = new byte[0];
	}

	public byte[] MsgFileBody() {
		return file;
	}

	public void MsgFileBody(byte[] body) {
		file = body == null ? new byte[0] : body;
	}

	private static int indexOf(byte[] b, byte c) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == c) {
				return i;
			}
		}
		throw new IllegalArgumentException("no header");
	}

	private static String escape(String v) {
		return v.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	private static String unescape(String v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\' && i + 1 < v.length()) {
				char n = v.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
