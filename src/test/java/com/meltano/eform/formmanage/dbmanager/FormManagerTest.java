/*
 * Seeds, once per class, a form class tree for application hr: c6000 with its child c6001. It also
 * seeds three forms and the stored form XML of two of them. The tests then check the list,
 * template, header, log-flag, page-clearing and control queries of IFormManager against those
 * rows, plus dataset reading by XmlParse. Forms 6001 and 6002 are ordinary forms (dj_mtype 0) and
 * 6003 is a template (dj_mtype 1). Among these rows, only 6001 has publishstate '1'. Lists are
 * compared through djids, so both order and membership are checked.
 */
package com.meltano.eform.formmanage.dbmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.common.poolman.SQLExecutor;
import com.frameworkset.common.tag.pager.ListInfo;
import com.lutris.appserver.server.sql.DBConnection;
import com.meltano.eform.bean.DatasetBean;
import com.meltano.eform.bean.FieldBean;
import com.meltano.eform.formmanage.vo.Eform;
import com.meltano.eform.util.XmlParse;
import com.meltano.spi.api.IFormManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** IFormManager (and XmlParse) as another program calls them: forms of class c6000 and its sub-class c6001. */
public class FormManagerTest {

	/**
	 * The contxml attribute names datasets ds1 and ds2. Only ds1 has an fc:dataset element, saved
	 * as tb_leave with the single field days.
	 */
	static final String XML = "<DIV id=SKbillsheet contxml=\"<root><dataset><id>ds1</id><id>ds2</id></dataset></root>\">"
			+ "<fc:dataset id=ds1 saveastable=\"tb_leave\"><fields><field><fieldname>days</fieldname><displaylabel>天数</displaylabel></field></fields></fc:dataset></DIV>";

	IFormManager formManager = new FormManager();

	/**
	 * Joins the djid of each Eform in list order with single spaces; an empty list gives "".
	 */
	static String djids(ListInfo list) {
		StringBuilder s = new StringBuilder();
		for (Object form : list.getDatas())
			s.append(((Eform) form).getDjid()).append(' ');
		return s.toString().trim();
	}

	@BeforeClass
	public static void forms() throws Exception {
		// Both classes belong to hr, and c6001 is a child because its ec_upid is c6000.
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c6000','人事','0','hr')");
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c6001','请假','c6000','hr')");
		// Creation times are given to the minute, dj_log is fixed at 1, and the last parameter is
		// dj_mtype.
		String form = "insert into tb_form (eform_id,djid,dj_name,creattime,publishstate,dj_mtype,dj_log) values (?,?,?,to_date(?,'yyyy-mm-dd hh24:mi'),?,?,1)";
		SQLExecutor.insert(form, "c6000", 6001, "年假", "2024-01-02 09:05", "1", 0);
		SQLExecutor.insert(form, "c6001", 6002, "病假", "2024-01-03 17:45", "0", 0);
		SQLExecutor.insert(form, "c6001", 6003, "模板", "2024-01-04 08:00", "0", 1);
		// Only 6001 and 6002 get fc_billzl XML; template 6003 has none.
		for (long djid : new long[] { 6001, 6002 })
			SQLExecutor.insert("insert into fc_billzl (djid,djsn,xmltext) values (?,?,?)", djid, "sn" + djid, XML);
	}

	@Test
	public void formLists() throws Exception {
		Eform first = (Eform) formManager.getEformList("c6000").get(0);
		// The creation time comes back formatted to the minute, and app_id is filled from the
		// form's class.
		assertEquals("6001|2024-01-02 09:05|hr", first.getDjid() + "|" + first.getCreattime() + "|" + first.getApp_id());
		// Template 6003 is in c6001 too but is left out of the ordinary list.
		assertEquals("6002", djids(formManager.getEformList("c6001", 0, 10)));
		assertEquals("6001", djids(formManager.getEformListByStatus("c6000", "1", 0, 10)));
		// With these two filter strings, only 6002 (named 病假, djsn sn6002) is expected.
		assertEquals("6002", djids(formManager.getEformList("c6001", "sn6", "病", 0, 10)));
		// The application lists span both classes, and 6002, created a day after 6001, comes
		// first.
		assertEquals("6002 6001", djids(formManager.getEformListFromApp("hr", null, null, 0, 10)));
		assertEquals("6002 6001", djids(formManager.getEformListFromAppNew("hr", "c6000", null, null, 0, 10)));
	}

	@Test
	public void templateLists() throws Exception {
		assertEquals("6003", djids(formManager.getEformTemplateByClassId("c6001", 0, 10)));
		// The template lists hold only 6003, the one dj_mtype 1 form.
		assertEquals("6003", djids(formManager.getEformTemplateFromApp("hr", "6003", "模", 0, 10)));
		assertEquals("6003", djids(formManager.getEformTemplateFromAppNew("hr", "c6000", null, null, 0, 10)));
	}

	@Test
	public void headerClassNameAndLogFlag() {
		// getAllEformMessage gives template 6003's creation time to the second, while
		// getEformMessage returns an Eform with no djid for it.
		assertEquals("2024-01-04 08:00:00", formManager.getAllEformMessage("6003").getCreattime());
		assertEquals(null, formManager.getEformMessage("6003").getDjid());
		assertEquals("2024-01-03 17:45:00", formManager.getEformMessage("6002").getCreattime());
		assertEquals("请假", formManager.getTypeName("c6001"));
		// The log flag reads back as 1, the dj_log value seeded for every form.
		assertEquals(1, formManager.getIslog("6002"));
	}

	@Test
	public void clearAppFormsDeletesTheGeneratedPages() throws Exception {
		// Pages are named djid.jsp; the folder is passed with a trailing separator.
		File folder = Files.createTempDirectory("dj").toFile();
		new File(folder, "6002.jsp").createNewFile();
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c6100','客户','0','crm')");
		SQLExecutor.insert("insert into tb_form (eform_id,djid,dj_name,dj_mtype) values ('c6100',6101,'客户',0)");
		new File(folder, "6101.jsp").createNewFile();
		// Only hr's page 6002.jsp is deleted, since 6001.jsp was never created. The crm form's
		// page 6101.jsp survives.
		assertEquals("成功删除 1 个表单文件", formManager.clearAppForms("hr", "2", folder.getPath() + File.separator));
		assertFalse(new File(folder, "6002.jsp").exists());
		assertTrue(new File(folder, "6101.jsp").exists());
	}

	@Test
	public void controlsThroughAConnection() throws Exception {
		// Two control attribute rows for form 6002 under the same oid act1.
		for (String ctrl : new String[] { "a", "b" })
			SQLExecutor.insert("insert into td_form_ctrlattr (ctrlattr_id,djid,ctrl_id,oid) values (?,6002,?,'act1')", "c6002" + ctrl, "6002__" + ctrl);
		try (Connection con = DBUtil.getConection()) {
			// A DBConnection that forwards just these two calls to the pooled JDBC connection,
			// which try-with-resources closes after the check.
			DBConnection dbcon = new DBConnection() {
				public ResultSet executeQuery(String sql) throws SQLException {
					return con.createStatement().executeQuery(sql);
				}

				public PreparedStatement prepareStatement(String sql) throws SQLException {
					return con.prepareStatement(sql);
				}
			};
			assertEquals(2, formManager.queryFormCtrls(dbcon, "6002", "act1").size());
		}
	}

	@Test
	public void idsInTheFormXml() {
		// The ids come from the contxml root's dataset list, in order.
		assertEquals(Arrays.asList("ds1", "ds2"), formManager.getIdsFromFormByDJID("6001"));
	}

	@Test
	public void datasetsOfTheFormXml() {
		assertEquals(Arrays.asList("ds1", "ds2"), new XmlParse().getDatasetList("6001"));
		DatasetBean ds = new XmlParse().getDatasetBean("6001", "ds1");
		FieldBean field = (FieldBean) ds.getFieldsList().get(0);
		// The table name, field name and display label are all read from ds1's element.
		assertEquals("tb_leave|days|天数", ds.getSaveastable() + "|" + field.getFdname() + "|" + field.getChname());
	}

	@Test
	public void datasetByItsWholeIdOrNone() throws Exception {
		// Form 6004 puts a ds10 element before ds1, so matching on the prefix "ds1" would find
		// ds10 and tb_other.
		SQLExecutor.insert("insert into fc_billzl (djid,djsn,xmltext) values (?,?,?)", 6004, "sn6004",
				XML.replace("<fc:dataset id=ds1 ", "<fc:dataset id=ds10 saveastable=\"tb_other\"></fc:dataset><fc:dataset id=ds1 "));
		assertEquals("tb_leave", new XmlParse().getDatasetBean("6004", "ds1").getSaveastable());
		// An unknown dataset gives a bean with an empty id rather than null.
		assertEquals("", new XmlParse().getDatasetBean("6004", "ds3").getId());
	}
}
