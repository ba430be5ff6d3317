/*
 * Tests FormDesignManager against forms created through the web designer. Each test signs in or
 * works on existing form rows, calls the manager, and compares what it returns with values queried
 * from the database.
 */
package com.meltano.eform.business;

import static com.meltano.eform.servlet.WebDesignTest.newForm;
import static com.meltano.eform.servlet.WebDesignTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;
import com.meltano.eform.bean.form.DesignForm;

import org.junit.Test;

/** FormDesignManager as another program calls it, on forms saved through the designer. */
public class FormDesignManagerTest extends WebAppTestBase {

	@Test
	public void getDesignFormReadsASavedForm() throws Exception {
		signIn("admin");
		String djid = newForm("接口表单");
		DesignForm form = FormDesignManager.getDesignForm(djid, 1);
		assertEquals("接口表单|module|admin", form.getDj_name() + "|" + form.getApp_id() + "|" + form.getCreator());
		// The creation time is expected as text to the second, so the database value is formatted
		// with to_char in the same pattern.
		assertEquals(query("select to_char(creattime, 'yyyy-mm-dd hh24:mi:ss') from tb_form where djid=?", djid), form.getCreattime());
		assertTrue(form.getXmltext().contains("dj_sn=\"" + djid + "\""));
	}

	@Test
	public void copyFormGivesTheOldFormsNewIds() throws Exception {
		// Forms 11 and 12 are copied in a single call within the same application.
		assertTrue(new FormDesignManager().copyForm("module", "module", "11,12"));
		String newId = query("select max(new_djid) from tb_formcopy where old_djid='12'");
		// The two copies must share every character but the last three, and form 11's copy must
		// end in 001; for example, if form 12's copy is ABC007, form 11's must be ABC001.
		assertEquals(newId.substring(0, newId.length() - 3) + "001", query("select max(new_djid) from tb_formcopy where old_djid='11'"));
	}
}
