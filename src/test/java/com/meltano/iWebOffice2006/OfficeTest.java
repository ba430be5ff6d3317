/*
 * Drives the office-document server in two ways: serialized iMsgServer2000 packages posted to
 * /servlet/iWebOfficeServer, and the template-management keys of CreatorPTServlet. update and
 * value seed and read rows directly through a DBUtil connection, so tests can set up state without
 * the servlets. template writes a record's file, its bookmark link and its bookmark text together.
 * Every record and bookmark name begins with 700, so removeTemplates deletes them all after each
 * test.
 */
package com.meltano.iWebOffice2006;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DBstep.iMsgServer2000;

import com.frameworkset.common.poolman.DBUtil;
import com.meltano.eform.WebAppTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The office-document control's server and template management (CreatorPTServlet). */
public class OfficeTest extends WebAppTestBase {

	private static final String PT = "/servlet/CreatorPTServlet?key=";
	/**
	 * Filled with i*7 cut to a byte, so every test compares against the same 5000 bytes.
	 */
	private static final byte[] DOC = new byte[5000];
	static {
		for (int i = 0; i < DOC.length; i++) {
			DOC[i] = (byte) (i * 7);
		}
	}

	@Before
	public void signedIn() throws Exception {
		signIn("admin");
	}

	/** The database is shared with the other tests' data. */
	@After
	public void removeTemplates() throws Exception {
		for (String t : new String[] {"td_octl_template_file", "td_octl_template_bookmarks", "td_octl_template_grant"}) {
			// Deletes records 7001 to 7006 in each of the three template tables.
			update("delete from " + t + " where recordid like '700%'");
		}
		// Bookmarks are named wh plus the record id, so they match wh700%.
		update("delete from td_octl_bookmarks where bookmarkname like 'wh700%'");
	}

	@Test
	public void documentSavedForAnOfficeControlInstanceLoadsBackByteForByte() throws Exception {
		String insid = saveDocument();
		iMsgServer2000 r = office("LOADFILE", "RECORDID", insid);
		assertEquals("", r.MsgError());
		assertArrayEquals(DOC, r.MsgFileBody());
		// An unknown record answers an error message instead of a body.
		assertEquals("打开失败!", office("LOADFILE", "RECORDID", "nosuchdoc").MsgError());
	}

	@Test
	public void saveToTableDocumentRecordsTheSavedDocument() throws Exception {
		String insid = saveDocument();
		iMsgServer2000 r = office("SENDMESSAGE", "COMMAND", "saveToTableDocument", "RECORDID", insid);
		assertEquals("成功将该文档的相关信息保存。", r.GetMsgByName("STATUS"));
		// A successful saveToTableDocument sets the run row's status from 0 to 1.
		assertEquals("1", value("select status from tb_ctrl_office_run where ctrl_insid=?", insid));
		// The same call also sets cc_form_issave to true in the session.
		assertTrue(get("/servlet/getSession?key=cc_form_issave=").contains("cc_form_issave=true"));
		assertEquals("文档相关信息保存失败！", office("SENDMESSAGE", "COMMAND", "saveToTableDocument", "RECORDID", "nosuchdoc").MsgError());
	}

	@Test
	public void templateLoadsWithItsBookmarks() throws Exception {
		template("7001", "1");
		iMsgServer2000 r = office("LOADTEMPLATE", "TEMPLATE", "7001");
		assertArrayEquals(DOC, r.MsgFileBody());
		r = office("LOADBOOKMARKS", "TEMPLATE", "7001");
		assertEquals("", r.MsgError());
		// The bookmark's value is looked up by its name, wh7001, and holds the text that template
		// stored for it.
		assertEquals("第7001号", r.GetMsgByName("wh7001"));
	}

	@Test
	public void badPackageAndGetAreRefused() throws Exception {
		iMsgServer2000 r = new iMsgServer2000();
		// Bytes that do not form a package are answered with an error.
		r.MsgVariant(send("/servlet/iWebOfficeServer", "not a package".getBytes(), "application/octet-stream"));
		assertEquals("客户端发送数据包错误!", r.MsgError());
		// A null body makes send issue a GET, which is refused.
		r.MsgVariant(send("/servlet/iWebOfficeServer", null, null));
		assertEquals("请使用Post方法", r.MsgError());
	}

	@Test
	public void templatesListedAndGrantedToUsersAndRoles() throws Exception {
		template("7002", "1");
		// Each list entry has seven fields: the record, the file name, user ids, user names, role
		// ids, role names and the grant type.
		assertTrue(get(PT + "getDocTmpList&orgid=1&userId=1&isAdmin=true").contains("['7002','t7002.doc','','','','','']"));
		assertEquals("true", get(PT + "saveTmpGrant&recordid=7002&orgid=1&ids_str=1,2&names_str=a,b&grantType=user"));
		assertTrue(get(PT + "getDocTmpList&orgid=1&userId=1&isAdmin=true").contains("['7002','t7002.doc','1,2','a,b',',','','user']"));
		get(PT + "saveTmpGrant&recordid=7002&orgid=1&ids_str=1&names_str=r&grantType=role");
		// The role grant replaces the user grant, so the user fields come back empty.
		assertTrue(get(PT + "getDocTmpList&orgid=1&userId=1&isAdmin=true").contains("['7002','t7002.doc','','','1','r','role']"));
	}

	@Test
	public void unsignedTemplateMovedToAnOrganisation() throws Exception {
		// An org_id that matches no organisation makes the template appear in the unsigned list.
		template("7003", "nosuchorg");
		assertTrue(get(PT + "getUnsignTmpList").contains("['7003','t7003.doc','nosuchorg']"));
		assertEquals("true", get(PT + "saveTmpOrg&recordid=7003&orgid=1"));
		assertFalse(get(PT + "getUnsignTmpList").contains("7003"));
		assertTrue(get(PT + "getDocTmpList&orgid=1&userId=1&isAdmin=true").contains("'7003'"));
	}

	@Test
	public void templatesExportedAndImportedBack() throws Exception {
		template("7004", "1");
		// The export is a GET whose zip holds templates.sql and the template's data under data/.
		byte[] zip = send(PT + "exportDocTmp&records=7004", null, null);
		ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
		ZipEntry e;
		String names = "";
		while ((e = in.getNextEntry()) != null) {
			names += e.getName() + " ";
		}
		assertEquals("templates.sql data/7004 ", names);
		// Both rows are deleted, so the data checked after the import can only have come from the
		// zip.
		update("delete from td_octl_template_file where recordid=?", "7004");
		update("delete from td_octl_template_bookmarks where recordid=?", "7004");
		String b = "----office7004";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		String answer = new String(send(PT + "importDocTmp", body.toByteArray(), "multipart/form-data; boundary=" + b), StandardCharsets.UTF_8);
		assertTrue(answer, answer.contains("%E5%AF%BC%E5%85%A5%E6%88%90%E5%8A%9F")); // 导入成功
		assertEquals("t7004.doc", value("select filename from td_octl_template_file where recordid=?", "7004"));
		assertEquals("wh7004", value("select bookmarkname from td_octl_template_bookmarks where recordid=?", "7004"));
		// The imported file body must load back byte for byte.
		assertArrayEquals(DOC, office("LOADTEMPLATE", "TEMPLATE", "7004").MsgFileBody());
	}

	@Test
	public void exportOfAnUnknownTemplateAnswersItsFailure() throws Exception {
		String answer = get(PT + "exportDocTmp&records=7999");
		assertTrue(answer, answer.startsWith("<script>alert(decodeURI('%E5%AF%BC%E5%87%BA%E5%A4%B1%E8%B4%A5")); // 导出失败
		// A failed export must leave no files behind in eformsys/temp.
		assertEquals(0, new File(webapp(), "eformsys/temp").list().length);
	}

	@Test
	public void templateNameWithAQuoteListedAndMovedToAnOrganisation() throws Exception {
		// The SQL literal '' stores the name o'k.doc.
		update("insert into td_octl_template_file (templateid,recordid,filename,filetype,org_id) values (7005,'7005','o''k.doc','.doc','nosuchorg')");
		// The list must escape the quote as \'.
		assertTrue(get(PT + "getUnsignTmpList").contains("['7005','o\\'k.doc','nosuchorg']"));
		// The organisation id O'1 also carries a quote.
		assertEquals("true", get(PT + "saveTmpOrg&recordid=7005&orgid=O'1"));
		assertTrue(get(PT + "getDocTmpList&orgid=O'1&userId=1&isAdmin=true").contains("['7005','o\\'k.doc',"));
	}

	@Test
	public void templateNameWithAQuoteExportedAndImportedBack() throws Exception {
		template("7006", "1");
		update("update td_octl_template_file set filename='o''k.doc' where recordid='7006'");
		byte[] zip = send(PT + "exportDocTmp&records=7006", null, null);
		update("delete from td_octl_template_file where recordid=?", "7006");
		String b = "----office7006";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.zip\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Unlike the other import, this file part carries no Content-Type header.
		send(PT + "importDocTmp", body.toByteArray(), "multipart/form-data; boundary=" + b);
		assertEquals("o'k.doc", value("select filename from td_octl_template_file where recordid=?", "7006"));
	}

	/** An office control instance with DOC saved for it through the server. */
	private static String saveDocument() throws Exception {
		// nanoTime keeps instance ids from clashing with earlier runs.
		String insid = "WO" + System.nanoTime();
		// The same id is stored as both cc_form_instanceid and ctrl_insid, and the row starts with
		// status 0.
		update("insert into tb_ctrl_office_run (djid,ctrlid,cc_form_instanceid,ctrl_insid,status) values ('1','WebOffice1',?,?,'0')", insid, insid);
		iMsgServer2000 p = pkg("SAVEFILE", "RECORDID", insid, "FILENAME", "a.doc", "FILETYPE", ".doc", "USERNAME", "admin");
		p.MsgFileBody(DOC);
		iMsgServer2000 r = office(p);
		assertEquals("", r.MsgError());
		assertEquals("保存成功!", r.GetMsgByName("STATUS"));
		return insid;
	}

	private static void template(String recordid, String org) throws Exception {
		update("insert into td_octl_template_file (templateid,recordid,filename,filetype,filesize,filedate,filebody,org_id) "
				+ "values (?,?,?,'.doc',?,sysdate,?,?)", Integer.valueOf(recordid), recordid, "t" + recordid + ".doc", DOC.length, DOC, org);
		update("insert into td_octl_template_bookmarks (bookmarkid,recordid,bookmarkname) values (?,?,?)", Integer.valueOf(recordid), recordid, "wh" + recordid);
		update("insert into td_octl_bookmarks (bookmarkid,bookmarkname,bookmarkdesc,bookmarktext) values (?,?,'文号',?)", Integer.valueOf(recordid), "wh" + recordid, "第" + recordid + "号");
	}

	private static iMsgServer2000 pkg(String option, String... fields) {
		iMsgServer2000 p = new iMsgServer2000();
		// Every package carries DBSTEP and OPTION; fields then adds name and value pairs.
		p.SetMsgByName("DBSTEP", "DBSTEP");
		p.SetMsgByName("OPTION", option);
		for (int i = 0; i < fields.length; i += 2) {
			p.SetMsgByName(fields[i], fields[i + 1]);
		}
		return p;
	}

	private static iMsgServer2000 office(String option, String... fields) throws Exception {
		return office(pkg(option, fields));
	}

	private static iMsgServer2000 office(iMsgServer2000 p) throws Exception {
		iMsgServer2000 r = new iMsgServer2000();
		// The package is sent in its serialized form, and the reply bytes are parsed back into a
		// new package.
		r.MsgVariant(send("/servlet/iWebOfficeServer?dbName=app", p.MsgVariant(), "application/octet-stream"));
		return r;
	}

	/** Sends bytes (a GET when body is null) and answers the bytes of the response. */
	private static byte[] send(String pathAndQuery, byte[] body, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		// A null body means a GET with no Content-Type.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		// HttpURLConnection throws here on an error status, so the test fails instead of reading
		// the error body.
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static void update(String sql, Object... params) throws Exception {
		// The connection and statement close at the end of each call.
		try (Connection conn = DBUtil.getConection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	private static String value(String sql, String... params) throws Exception {
		try (Connection conn = DBUtil.getConection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			// Only the first column of the first row is read, and null is returned when there is
			// no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
