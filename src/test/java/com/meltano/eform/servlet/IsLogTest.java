package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;

import com.meltano.eform.WebAppTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class IsLogTest extends WebAppTestBase {

	@Test
	public void answersWhetherTheFormModuleIsLogged() throws Exception {
		assertEquals("true", get("/servlet/IsLog"));
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:eform"); Statement s = c.createStatement()) {
			s.executeUpdate("update td_sm_logmodule set status = '0' where logmodule = '表单管理'");
			try {
				assertEquals("false", get("/servlet/IsLog"));
			} finally {
				s.executeUpdate("update td_sm_logmodule set status = '1' where logmodule = '表单管理'");
			}
		}
	}
}
