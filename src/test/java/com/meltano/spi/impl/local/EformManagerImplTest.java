/*
 * Runs EformManagerImpl through the EformManager interface against the database pools. Each test
 * first inserts its own rows with SQLExecutor, using Oracle-style to_date and sysdate. It then
 * reads them back through one API call and joins several fields with "|", so a single assertion
 * checks them all. Each test keeps to its own id range (7001, 7011, 7021, 7031), so their rows do
 * not mix, and no test deletes what it inserts.
 */
package com.meltano.spi.impl.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.eform.bean.FormDataStruct;
import com.meltano.eform.upload.bean.FcAttachView;
import com.meltano.spi.api.EformManager;
import com.meltano.spi.bean.AttachInfo;
import com.meltano.spi.bean.Eform;
import com.meltano.spi.bean.FormCtrl;
import com.meltano.spi.bean.OctlGwcsFileInfo;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The API other programs call, in their own JVM on the same pools (poolman.xml). */
public class EformManagerImplTest {

	/**
	 * JUnit 4 builds a new test object for each test method, so each test gets its own manager.
	 */
	EformManager eformManager = new EformManagerImpl();

	/**
	 * Inserts a tb_form row with a fixed creation time, which the first test expects back as
	 * yyyy-MM-dd HH:mm:ss text; procattr decides hasWorkFlowButton, 1 giving true and 0 false.
	 */
	static void form(long djid, String remark, int procattr) throws Exception {
		SQLExecutor.insert("insert into tb_form (eform_id,djid,remark,dj_name,creattime,publishstate,dj_mtype,procattr) values"
				+ " ('1',?,?,'API',to_date('2024-03-05 14:07:09','yyyy-mm-dd hh24:mi:ss'),'0',0,?)", djid, remark, procattr);
	}

	@Test
	public void formHeaderAndDjidsByRemark() throws Exception {
		form(7001, "api-remark", 1);
		form(7002, "api-remark", 0);
		// The row stores no app id, yet the expected app_id is "module".
		Eform form = eformManager.getEformMessage("7001");
		assertEquals("api-remark|module|2024-03-05 14:07:09", form.getRemark() + "|" + form.getApp_id() + "|" + form.getCreattime());
		// Both rows share the remark, so both djids are expected, comma-joined in ascending order.
		assertEquals("7001,7002", eformManager.getDjidByRemark("api-remark"));
		assertTrue(eformManager.hasWorkFlowButton("7001"));
		assertFalse(eformManager.hasWorkFlowButton("7002"));
	}

	@Test
	public void controlsAndDataStructures() throws Exception {
		SQLExecutor.insert("insert into td_form_ctrlattr (ctrlattr_id,djid,ctrl_id,oid,ctrl_cnname) values ('a7011',7011,'7011__text1','act1','姓名')");
		List ctrls = eformManager.queryFormCtrls("7011", "act1");
		assertEquals("text1|姓名", ((FormCtrl) ctrls.get(0)).getCtrlId() + "|" + ((FormCtrl) ctrls.get(0)).getCtrName());
		SQLExecutor.insert("insert into tb_form_datastru (frmstru_id,djid,ds_id,ds_type,ds_tbname) values ('s7011',7011,'dataset1',1,'tb_leave')");
		FormDataStruct ds = (FormDataStruct) eformManager.getFormDataStruct("7011").get(0);
		assertEquals("dataset1|tb_leave", ds.getDS_ID() + "|" + ds.getDS_TBNAME());
	}

	@Test
	public void attachmentsOfAnInstance() throws Exception {
		// Three rows link up: the run row maps form instance CC7021 and control upload1 to control
		// instance I7021, and fc_attacheref ties I7021 to attachment UPF7021.
		SQLExecutor.insert("insert into tb_ctrl_upload_run (djid,ctrlid,cc_form_instanceid,ctrl_insid) values ('7021','upload1','CC7021','I7021')");
		SQLExecutor.insert("insert into fc_attach (attachid,djbh,djsn,filename,extend,attachcontent) values ('UPF7021','B7021','7021','a.txt','.txt',?)", "abc".getBytes());
		SQLExecutor.insert("insert into fc_attacheref (refid,ref_ctrl_insid,ref_attache_id,ref_type,addtime) values ('R7021','I7021','UPF7021','2',sysdate)");
		// The result is grouped by control id, hence the "upload1" key holding a list.
		Map all = eformManager.getAllAttachment("CC7021", "7021");
		assertEquals("a.txt", ((FcAttachView) ((List) all.get("upload1")).get(0)).getFilename());
		// Found by djbh and djsn on the "PUBLIC" pool, with the stored bytes returned in full.
		AttachInfo info = (AttachInfo) eformManager.getAttachInfo("B7021", "7021", "PUBLIC").get(0);
		assertEquals("UPF7021|a.txt", info.getAttachid() + "|" + info.getFilename());
		assertArrayEquals("abc".getBytes(), info.getAttachcontent());
	}

	@Test
	public void officeFileOfAnInstance() throws Exception {
		// The run row's ctrl_insid O7031 is the recordid of the td_octl_gwcs_file row, which is
		// how CC7031 reaches the file.
		SQLExecutor.insert("insert into tb_ctrl_office_run (djid,ctrlid,cc_form_instanceid,ctrl_insid) values ('7031','WebOffice1','CC7031','O7031')");
		SQLExecutor.insert("insert into td_octl_gwcs_file (recordid,filename,filetype,filesize,filebody) values ('O7031','正文.doc','.doc',3,?)", "doc".getBytes());
		OctlGwcsFileInfo file = eformManager.getOctlGwcsFileInfo("CC7031", "PUBLIC", true);
		// The size 3 is the byte count of "doc".
		assertEquals("正文.doc|.doc|3", file.getFilename() + "|" + file.getFiletype() + "|" + file.getFilesize());
		assertArrayEquals("doc".getBytes(), file.getFilebody());
	}

	@Test
	public void instanceIds() {
		String id = eformManager.getFormInstanceId();
		// The id is passed as the failure message, so a wrong value shows; it must be 17 to 20
		// digits and differ from a separate getUniqueId result.
		assertTrue(id, id.matches("\\d{17,20}") && !id.equals(eformManager.getUniqueId()));
	}
}
