package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.eform.WebAppTestBase;

import org.junit.Test;

public class IsLogTest extends WebAppTestBase {

	@Test
	public void answersWhetherTheFormModuleIsLogged() throws Exception {
		assertEquals("true", get("/servlet/IsLog"));
		// the web app's own pool (bboss is shared with the test's class loader)
		String sql = "update td_sm_logmodule set status = ? where logmodule = '表单管理'";
		SQLExecutor.update(sql, "0");
		try {
			assertEquals("false", get("/servlet/IsLog"));
		} finally {
			SQLExecutor.update(sql, "1");
		}
	}
}
