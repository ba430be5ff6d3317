/*
 * Stand-in for the workflow designer's JaweManager (SPI provider "jaweManager"), which is another
 * program: a form is bound when a process definition names it in td_wf_formbind.
 */
package com.meltano.workflow;

import java.sql.SQLException;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.spi.api.JaweManager;

public class LocalJaweManager implements JaweManager {

	public boolean isFormBinded(String djid) {
		try {
			return !"0".equals(SQLExecutor.queryField("select count(*) from td_wf_formbind where djid = ?", djid));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
