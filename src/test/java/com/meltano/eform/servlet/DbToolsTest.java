/*
 * Posts XML bodies to /servlet/DbTools with a key query parameter and checks the plain-text
 * replies. These are compared with database rows, with files in the web app and with the signed-in
 * session. Tests run as admin, signed in once per class. The test that signs out restores admin in
 * finally, so later tests keep the session.
 */
package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.eform.WebAppTestBase;

import java.io.File;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** /servlet/DbTools: ids, the SQL a form sends, the signed-in user, forms. */
public class DbToolsTest extends WebAppTestBase {

	/**
	 * Each value becomes a v element with only & and < escaped, so "a<b&c" is sent as
	 * <v>a&lt;b&amp;c</v>.
	 */
	static String db(String key, String... values) throws Exception {
		StringBuilder xml = new StringBuilder("<root>");
		for (String v : values)
			xml.append("<v>").append(v.replace("&", "&amp;").replace("<", "&lt;")).append("</v>");
		return postXml("/servlet/DbTools?key=" + key, xml.append("</root>").toString());
	}

	/** A form of class '1' (application "module"). */
	static void form(long djid, String remark, String publishstate) throws Exception {
		// The creation time is sysdate, the name is 表单 plus the djid, dj_mtype is 0 and dj_log is
		// 1.
		SQLExecutor.insert("insert into tb_form (eform_id,djid,remark,dj_name,creattime,publishstate,dj_mtype,dj_log) values ('1',?,?,?,sysdate,?,0,1)",
				djid, remark, "表单" + djid, publishstate);
	}

	@BeforeClass
	public static void admin() throws Exception {
		signIn("admin");
	}

	@Test
	public void idsForFormsAndControls() throws Exception {
		// Creates a tb_form_instance row for form 8001 and replies with its id.
		String ccid = db("getNewCc_form_instanceid", "false", "true", "8001");
		assertEquals("1", SQLExecutor.queryField("select count(*) from tb_form_instance where djid='8001' and cc_form_instanceid=?", ccid));
		String insid = db("getControlInstanceid&cc_form_instanceid=" + ccid, "upload1", "true", "8001");
		assertTrue(insid, insid.matches("\\d+"));
		// The same form instance and control name give back the same control id.
		assertEquals(insid, db("getControlInstanceid&cc_form_instanceid=" + ccid, "upload1", "true", "8001"));
		// Without a form instance id, a different number is given.
		String fresh = db("getControlInstanceid", "upload1", "true", "8001");
		assertTrue(fresh, fresh.matches("\\d+") && !fresh.equals(insid));
		assertTrue(db("getNewCtrlInsid", "WebOffice").matches("\\d+"));
		// The UUID is 36 lowercase hex digits and hyphens.
		assertTrue(db("creator_getUUID").matches("[0-9a-f-]{36}"));
	}

	@Test
	public void sqlTheFormSends() throws Exception {
		// An empty reply means the statement ran.
		assertEquals("", db("creator_insert", "insert into fc_maxbh values ('DBT',1)"));
		assertEquals("", db("creator_update", "update fc_maxbh set recnum=2 where biaoshi='DBT'"));
		// A batch whose second statement fails replies with an error, and its first update is
		// undone, so recnum stays 2.
		assertNotEquals("", db("creator_inserts", "update fc_maxbh set recnum=3 where biaoshi='DBT'", "insert into no_such_table values (1)"));
		assertEquals("2", SQLExecutor.queryField("select recnum from fc_maxbh where biaoshi='DBT'"));
		assertEquals("", db("creator_inserts", "update fc_maxbh set recnum=4 where biaoshi='DBT'"));
		assertEquals("4", SQLExecutor.queryField("select recnum from fc_maxbh where biaoshi='DBT'"));
	}

	@Test
	public void sqlAndClearingAreRefusedWhenNobodyIsSignedIn() throws Exception {
		signIn("");
		try {
			assertEquals("invalidate", db("creator_insert", "insert into fc_maxbh values ('DBN',1)"));
			assertEquals("invalidate", db("creator_inserts", "insert into fc_maxbh values ('DBN',1)"));
			assertEquals("invalidate", db("creator_update", "update fc_maxbh set recnum=5 where biaoshi='DBT'"));
			// clearAppForms is refused in the same way as the SQL keys.
			assertEquals("invalidate", postXml("/servlet/DbTools?key=clearAppForms&delType=1", "<root/>"));
		} finally {
			signIn("admin");
		}
		// None of the refused statements changed any rows.
		assertEquals("0", SQLExecutor.queryField("select count(*) from fc_maxbh where biaoshi='DBN' or recnum=5"));
	}

	@Test
	public void theSignedInUser() throws Exception {
		assertEquals("admin", db("getSysElement", "userAccount"));
		assertEquals("本单位", db("getSysElement", "userorgname"));
		// An unknown element name gets this fixed reply.
		assertEquals("parameter is not valid", db("getSysElement", "x"));
		assertEquals("validate", db("session_check"));
		assertEquals("系统管理员", db("getUserRealName&userName=admin"));
		// ANDSPLITUSERS act1:admin with a GBK-encoded name gives that name, then a colon, then the
		// user's real name.
		assertEquals("审批:系统管理员", db("getAndSplitRealName&ANDSPLITUSERS=act1:admin&andSplitName=" + URLEncoder.encode("审批", "GBK")));
		assertEquals("true", db("creator_log", "表单管理", "测试日志"));
		// creator_log writes a row to td_sm_log.
		assertEquals("1", SQLExecutor.queryField("select count(*) from td_sm_log where log_content like '%测试日志%'"));
		assertEquals("/eform", db("creator_getContextPath"));
	}

	@Test
	public void forms() throws Exception {
		form(8101, "请假", "0");
		assertEquals("1", db("getEformClass", "8101"));
		assertEquals("请假", db("getRemarkByDjid", "8101"));
		assertEquals("8101", db("getDjidByRemark", "请假"));
		// An unknown djid gives false, and a known form without a page gives fileNotExist.
		assertEquals("false", postXml("/servlet/DbTools?key=djid_isExist&objType=eform&djid=8199", "<root/>"));
		assertEquals("fileNotExist", postXml("/servlet/DbTools?key=djid_isExist&objType=eform&djid=8101", "<root/>"));
		File jsp = new File(webapp(), "eformsys/jxc/dj/8101.jsp");
		jsp.getParentFile().mkdirs();
		jsp.createNewFile();
		assertEquals("true", postXml("/servlet/DbTools?key=djid_isExist&objType=eform&djid=8101", "<root/>"));
		// delType 1 deletes the page created above, and the count is reported.
		assertEquals("成功删除 1 个表单文件", postXml("/servlet/DbTools?key=clearAppForms&delType=1", "<root/>").trim());
		assertTrue(!jsp.exists());
	}

	@Test
	public void eformHistoryAsksTheWorkflowEngine() throws Exception {
		assertEquals("false", db("getEformHistory", "CC8201"));
		SQLExecutor.insert("insert into td_wf_eform_step (busi_id) values ('CC8201')");
		// History becomes true once a workflow step row has the form id as busi_id.
		assertEquals("true", db("getEformHistory", "CC8201"));
	}
}
