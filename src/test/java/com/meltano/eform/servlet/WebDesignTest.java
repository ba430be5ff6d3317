/*
 * Drives the form designer's WebDesign keys as the browser posts them, signed in as admin before
 * each test. designdjsave creates or updates a form from twenty posted values, and loadClob reads
 * the design back. loadhtml and generateHtml write page files under eformsys/fceform, and
 * formAutoDraw builds a list form and a detail form from a dataset. Results are checked in the
 * database and on disk, and each test makes its own form.
 */
package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.frameworkset.common.poolman.PreparedDBUtil;
import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.eform.WebAppTestBase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The form designer's jobs at /servlet/WebDesign, as the browser's designer posts them. */
public class WebDesignTest extends WebAppTestBase {

	/**
	 * A minimal design: a billsheet DIV whose empty dj_sn the save fills with the form id, one
	 * text input, and a single-result dataset saved as table tb_leave.
	 */
	static final String HTML = "<DIV id=SKbillsheet dj_sn caption=\"请假单\" contxml=\"<root><dataset><id>dataset1</id></dataset></root>\">"
			+ "<INPUT id=text1 controltype=\"text\"><fc:dataset id=dataset1 saveastable=\"tb_leave\" multiResult=\"否\"></fc:dataset></DIV>";

	@Before
	public void signInAsAdmin() throws Exception {
		signIn("admin");
	}

	/**
	 * Each value becomes a v element in order. & is escaped before < and >, so the entities added
	 * later aren't escaped twice and HTML values arrive as text.
	 */
	public static String xml(String... values) {
		StringBuilder s = new StringBuilder("<root>");
		for (String v : values)
			s.append("<v>").append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</v>");
		return s.append("</root>").toString();
	}

	public static String save(String djid, String name, String version, String html) throws Exception {
		// The form id goes in twice, the design HTML twice and the version twelfth; "0" as the id
		// makes a new form.
		return postXml("/servlet/WebDesign?key=designdjsave", xml(djid, djid, name, "ZW", "200,100,900,700", html,
				html, "var a=1;", "", "", "oracle", version, "1", "0", "备注", "0", "1", "0", "", ""));
	}

	public static String newForm(String name) throws Exception {
		String answer = save("0", name, "1.0", HTML);
		// A successful save answers digits and one comma, and cutting the comma leaves the id.
		assertTrue(answer, answer.matches("\\d+,"));
		return answer.substring(0, answer.length() - 1);
	}

	/** First column of the first row, read through the web app's own default pool. */
	public static String query(String sql, String... args) throws Exception {
		PreparedDBUtil db = new PreparedDBUtil();
		db.preparedSelect(sql);
		// Parameters are 1-based, so args[0] binds the first ?.
		for (int i = 0; i < args.length; i++)
			db.setString(i + 1, args[i]);
		db.executePrepared();
		// null when no row matched, so a missing row differs from an empty value.
		return db.size() > 0 ? db.getString(0, 0) : null;
	}

	public static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(webapp(), path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newFormIsSavedWithItsIdRowsAndLog() throws Exception {
		String djid = newForm("请假单");
		assertEquals(djid, query("select djsn from fc_billzl where djid=?", djid));
		assertEquals("admin|1.0|0", query("select creator||'|'||dj_ver||'|'||publishstate from tb_form where djid=?", djid));
		assertEquals("1|tb_leave", query("select ds_type||'|'||ds_tbname from tb_form_datastru where djid=? and ds_id='dataset1'", djid));
		// xmltext puts the saved script in a script element ahead of the design, with dj_sn now
		// holding the id.
		assertTrue(query("select xmltext from fc_billzl where djid=?", djid).startsWith("<script>\nvar a=1;\n</script><DIV id=SKbillsheet dj_sn=\"" + djid + "\""));
		assertTrue(query("select log_content from td_sm_log where log_content like ?", "%(" + djid + ")%").contains("新增表单"));
	}

	@Test
	public void loadClobReadsTheDesignBack() throws Exception {
		String djid = newForm("读回");
		// With designtext, loadClob answers the script inline, without the newlines that xmltext
		// holds.
		String design = postXml("/servlet/WebDesign?key=loadClob", xml("designtext", djid, ""));
		assertTrue(design, design.startsWith("<script>var a=1;</script><DIV id=SKbillsheet dj_sn=\"" + djid + "\""));
	}

	@Test
	public void savingAgainUpdatesTheForm() throws Exception {
		String djid = newForm("初稿");
		// The same id and version update the form in place and answer the same id.
		assertEquals(djid + ",", save(djid, "定稿", "1.0", HTML.replace("text1", "text2")));
		assertEquals("定稿", query("select dj_name from tb_form where djid=?", djid));
		assertTrue(postXml("/servlet/WebDesign?key=loadClob", xml("xmltext", djid, "")).contains("text2"));
	}

	@Test
	public void savingAsANewVersionMakesANewForm() throws Exception {
		String djid = newForm("一版");
		// A new version saves as a separate form with its own id and version 2.0.
		String answer = save(djid, "二版", "2.0", HTML);
		String newId = answer.substring(0, answer.indexOf(','));
		assertNotEquals("0", newId);
		assertNotEquals(djid, newId);
		assertEquals("2.0", query("select dj_ver from tb_form where djid=?", newId));
	}

	@Test
	public void loadhtmlWritesThePageFromTheTemplate() throws Exception {
		String djid = newForm("页面");
		// hasoffice '1' makes the written page include iWebOffice2006Event.jsp, as the check below
		// expects.
		SQLExecutor.update("update tb_form set hasoffice='1' where djid=?", djid);
		assertEquals("<root><no>" + djid + ".jsp</no></root>", postXml("/servlet/WebDesign?key=loadhtml",
				xml("", djid, "oracle", "/eform/eformsys", "/fceform/dj/", "jsp", "1")));
		// The page is written in GBK and is read back in that encoding.
		String page = new String(Files.readAllBytes(new File(webapp(), "eformsys/fceform/dj/" + djid + ".jsp").toPath()), "GBK");
		assertTrue(page, page.contains("src=\"../js/fcpub.js\"") && page.contains("oncontextmenu")
				&& page.contains("ccapp/<%=appPath%>/css/") && page.contains("dj_sn=\"" + djid + "\"") && page.contains("iWebOffice2006Event.jsp"));
		// Requesting the written JSP answers 200, so the container serves it.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/eformsys/fceform/dj/" + djid + ".jsp").openConnection();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void loadhtmlWritesThePageOnlyIntoItsFolder() throws Exception {
		String djid = newForm("目录");
		// A ../ form id asks for a file one folder up; the answer must not name it, and no such
		// file appears.
		String answer = postXml("/servlet/WebDesign?key=loadhtml", xml("<p>x</p>", "../" + djid, "file", "/eform/eformsys", "/fceform/common/", "jsp", "1"));
		assertNotEquals("<root><no>../" + djid + ".jsp</no></root>", answer);
		assertFalse(new File(webapp(), "eformsys/fceform/" + djid + ".jsp").exists());
	}

	@Test
	public void namesWithAnApostropheAreSaved() throws Exception {
		// Apostrophes survive into tb_form on create and into fc_billzl on update.
		String djid = newForm("O'Neil's form");
		assertEquals("O'Neil's form", query("select dj_name from tb_form where djid=?", djid));
		assertEquals(djid + ",", save(djid, "Anne's form", "1.0", HTML));
		assertEquals("Anne's form", query("select dj_name from fc_billzl where djid=?", djid));
	}

	@Test
	public void generateHtmlWritesTheOfflineFiles() throws Exception {
		String djid = newForm("离线");
		// The frame page djid.htm points at djid_1.htm, which holds the design, and hashtm becomes
		// 1.
		assertEquals("保存离线文件成功!", postXml("/servlet/WebDesign?key=generateHtml", "<root><djid>" + djid + "</djid></root>"));
		assertTrue(read("eformsys/fceform/htm/" + djid + ".htm").contains("src=\"" + djid + "_1.htm\""));
		assertTrue(read("eformsys/fceform/htm/" + djid + "_1.htm").contains("<INPUT id=text1"));
		assertEquals("1", query("select hashtm from tb_form where djid=?", djid));
	}

	@Test
	public void generateHtmlWritesOnlyIntoItsFolder() throws Exception {
		String djid = newForm("离线目录");
		// A ../ id answers failure and leaves no file one folder up.
		assertEquals("保存离线文件失败!", postXml("/servlet/WebDesign?key=generateHtml", "<root><djid>../" + djid + "</djid></root>"));
		assertFalse(new File(webapp(), "eformsys/fceform/" + djid + ".htm").exists());
	}

	@Test
	public void formAutoDrawStoresAListAndADetailForm() throws Exception {
		String field = "<field><a>emp_id</a><b>编号</b><c>整数</c><d/><e/><f/><g/><h/><i/><j>是</j><k/><l/><m/><n/><o>是</o></field>";
		// The second field copies the first with its name, caption, type and o flag changed.
		String ds = "<fc:dataset id=dataset1 format=\"<root>" + field + field.replace("emp_id", "emp_name").replace("编号", "姓名").replace("整数", "字符").replace("<o>是</o>", "<o>否</o>")
				+ "</root>\" opensql=\"select * from tb_emp\"></fc:dataset>";
		// The third value names the list form and the detail form among its flags; the key answers
		// true when both are stored.
		assertEquals("true", postXml("/servlet/WebDesign?key=formAutoDraw", xml(ds, "", "是,是,员工列表,是,是,是,员工详情",
				"emp_id,emp_name", "emp_id,emp_name", "1", "select * from tb_emp")));
		// max(djid) picks a single form even if the name repeats.
		String list = query("select max(djid) from tb_form where dj_name='员工列表'");
		String detail = query("select max(djid) from tb_form where dj_name='员工详情'");
		assertTrue(postXml("/servlet/WebDesign?key=loadClob", xml("designtext", list, "")).contains("id=cc_text_i_emp_id"));
		// The detail form's query selects one record through the list's key, :pubDataSet.emp_id.
		assertTrue(postXml("/servlet/WebDesign?key=loadClob", xml("designtext", detail, "")).contains("select * from tb_emp where emp_id = :pubDataSet.emp_id"));
		assertEquals("true", postXml("/servlet/WebDesign?key=formAutoDraw", xml(ds, "", "是,否,Anne's list,是,是,是,详情",
				"emp_id,emp_name", "emp_id,emp_name", "1", "select * from tb_emp")));
		assertEquals("Anne's list", query("select max(dj_name) from tb_form where dj_name like 'Anne%'"));
	}

	@Test
	public void transtextAnswersNothing() throws Exception {
		// transtext answers an empty body.
		assertEquals("", postXml("/servlet/WebDesign?key=transtext", "<root/>"));
	}

	@Test
	public void aSaveWithoutTheFormHtmlAnswersItsError() throws Exception {
		// With only three values and no HTML, the save answers 0 and a comma followed by its error
		// text.
		String answer = postXml("/servlet/WebDesign?key=designdjsave", xml("0", "0", "缺页面"));
		assertTrue(answer, answer.startsWith("0,") && answer.length() > 2);
	}
}
