/*
 * Calls /servlet/FormTools with an op query as admin, then checks the replies and the tb_form,
 * fc_billzl and tb_form_class rows left behind. design() builds an unpublished form with the same
 * script-plus-body XML in both xmltext and designtext. Most publishing tests move such forms into
 * their own classes before calling publishFormBat.
 */
package com.meltano.eform.servlet;

import static com.meltano.eform.servlet.DbToolsTest.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.eform.WebAppTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/** /servlet/FormTools?op=...: deleting, publishing and reading forms. */
public class FormToolsTest extends WebAppTestBase {

	/**
	 * An SKbillsheet root holding div1, which contains text and an upload control.
	 */
	static final String BODY = "<DIV id=SKbillsheet><DIV id=div1 controltype=\"div\" style=\"x\">正文<INPUT controltype=\"upload\"></DIV></DIV>";

	static String op(String query) throws Exception {
		return get("/servlet/FormTools?op=" + query);
	}

	static void design(long djid) throws Exception {
		form(djid, "", "0");
		// djsn is the djid as text.
		SQLExecutor.insert("insert into fc_billzl (djid,djsn,xmltext,designtext) values (?,?,?,?)", djid, "" + djid,
				"<script>var a=1;</script>" + BODY, "<script>var a=1;</script>" + BODY);
	}

	static String row(String sql, long djid) throws Exception {
		// Reads one field with the djid as the only parameter.
		return SQLExecutor.queryField(sql, djid);
	}

	@BeforeClass
	public static void admin() throws Exception {
		signIn("admin");
	}

	@Test
	public void formDelete() throws Exception {
		form(9001, "", "0");
		assertEquals("删除成功", op("formDelete&djid=9001"));
		assertEquals("0", row("select count(*) from tb_form where djid=?", 9001));
	}

	@Test
	public void deleteFormsRefusesPublishedBoundAndReferencedForms() throws Exception {
		design(9011);
		form(9012, "", "1");
		// One published form blocks the whole batch, so 9011 is still there to delete at the end.
		assertEquals("已发布的表单不能删除，请重新选择！", op("deleteForms&djid=9011,9012"));
		form(9013, "", "0");
		SQLExecutor.insert("insert into td_wf_formbind (djid,proc_def_id) values ('9013','p1')");
		// A form bound to a workflow in td_wf_formbind is refused, and the message names it by
		// dj_name.
		assertEquals("表单[ 表单9013 ]已绑定到流程，删除失败！", op("deleteForms&djid=9011,9013"));
		form(9014, "", "0");
		SQLExecutor.insert("insert into td_epp_module (module_id,app_id,obj_id,obj_type) values ('m1','module','9014','eform')");
		// A form referenced in td_epp_module is refused even when it comes first in the list.
		assertEquals("表单[ 表单9014 ]已被模块引用，删除失败！", op("deleteForms&djid=9014,9011"));
		// A trailing comma is accepted, and the form's fc_billzl row is removed too.
		assertEquals("删除成功！", op("deleteForms&djid=9011,"));
		assertEquals("0", row("select count(*) from fc_billzl where djid=?", 9011));
	}

	@Test
	public void classDeleteRemovesClassesOfTheCurrentSystem() throws Exception {
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9021','a','0','module')");
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9022','b','0','other')");
		// The reply is success although only c9021, of application module, is deleted; c9022 of
		// application other stays.
		assertEquals("删除成功", op("classDelete&ec_id=c9021,c9022"));
		assertEquals("1", SQLExecutor.queryField("select count(*) from tb_form_class where ec_id in ('c9021','c9022')"));
	}

	@Test
	public void publishAndCancel() throws Exception {
		design(9031);
		assertEquals("发布成功！！", op("publishForm&djid=9031"));
		// Publishing sets publishstate 1, publisher admin, and hasupload 1 because BODY holds an
		// upload control.
		assertEquals("1|1|admin", row("select publishstate||'|'||hasupload||'|'||publisher from tb_form where djid=?", 9031));
		assertEquals("成功取消发布！", op("cancelPublish&djid=9031"));
		// After cancelling, the form matches publishstate 0 with no publishtime, and its publisher
		// reads back null; the next check confirms the row still exists.
		assertNull(row("select publisher from tb_form where publishstate='0' and publishtime is null and djid=?", 9031));
		assertEquals("1", row("select count(*) from tb_form where publishstate='0' and djid=?", 9031));
	}

	@Test
	public void publishFormBatWalksTheSubClasses() throws Exception {
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9041','a','0','module')");
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9042','b','c9041','module')");
		design(9041);
		design(9042);
		SQLExecutor.update("update tb_form set eform_id='c9041' where djid=9041");
		SQLExecutor.update("update tb_form set eform_id='c9042' where djid=9042");
		// With recursion, forms in c9041 and its child c9042 are both published.
		assertEquals("批量发布成功！", op("publishFormBat&eformClassId=c9041&recursion=true"));
		assertEquals("2", SQLExecutor.queryField("select count(*) from tb_form where publishstate='1' and hasupload=1 and djid in (9041,9042)"));
	}

	@Test
	public void publishFormBatGivesItsConnectionBack() throws Exception {
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9071','a','0','module')");
		// The class is empty, so each call only takes and gives back a connection; one kept per
		// call would exhaust the pool by the eleventh call.
		for (int i = 0; i < 11; i++) { // the pool holds 10
			assertEquals("批量发布成功！", op("publishFormBat&eformClassId=c9071&recursion=false"));
		}
	}

	@Test
	public void publishFormBatOfTheRootNeedsRecursion() throws Exception {
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9081','a','0','module')");
		design(9081);
		SQLExecutor.update("update tb_form set eform_id='c9081' where djid=9081");
		// The root class 0 without recursion fails and leaves 9081 unpublished.
		assertEquals("批量发布失败！", op("publishFormBat&eformClassId=0&recursion=false"));
		assertEquals("0", row("select publishstate from tb_form where djid=?", 9081));
	}

	@Test
	public void publishFormBatOfAClassOf901Forms() throws Exception {
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9091','a','0','module')");
		// H2's system_range is inclusive, giving 901 forms, 190001 to 190901.
		SQLExecutor.insert("insert into tb_form (eform_id,djid,publishstate) select 'c9091',x,'0' from system_range(190001,190901)");
		SQLExecutor.insert("insert into fc_billzl (djid,xmltext) select x,? from system_range(190001,190901)", BODY);
		assertEquals("批量发布成功！", op("publishFormBat&eformClassId=c9091&recursion=false"));
		assertEquals("901", SQLExecutor.queryField("select count(*) from tb_form where publishstate='1' and eform_id='c9091'"));
	}

	@Test
	public void publishFormBatReportsTheFailureOfItsTransaction() throws Exception {
		SQLExecutor.insert("insert into tb_form_class (ec_id,ec_name,ec_upid,app_id) values ('c9061','a','0','module')");
		design(9061);
		SQLExecutor.update("update tb_form set eform_id='c9061' where djid=9061");
		// A 101-character account makes the batch fail. The form below stays unpublished, so the
		// transaction's work is not kept.
		signIn("a".repeat(101));
		try {
			assertEquals("批量发布失败！", op("publishFormBat&eformClassId=c9061&recursion=false"));
		} finally {
			signIn("admin");
		}
		assertEquals("0", row("select publishstate from tb_form where djid=?", 9061));
	}

	@Test
	public void getFormDesigntextCutsScriptAndBody() throws Exception {
		design(9051);
		// The reply is the script's content, the $#@! separator, then div1's inner HTML, without
		// the wrappers.
		assertEquals("var a=1;$#@!正文<INPUT controltype=\"upload\">", op("getFormDesigntext&djid=9051"));
		// A form with no stored text gives "".
		assertEquals("", op("getFormDesigntext&djid=9052"));
	}
}
