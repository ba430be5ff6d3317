/*
 * Stand-in for the workflow engine's WorkflowManager (SPI provider "workflowManager"), which is
 * another program: a form instance has a history once a workflow step of it was recorded in
 * td_wf_eform_step.
 */
package com.meltano.workflow;

import java.sql.SQLException;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.spi.api.WorkflowManager;

public class LocalWorkflowManager implements WorkflowManager {

	public boolean enableEformHistory(String cc_form_instanceid) {
		try {
			return !"0".equals(SQLExecutor.queryField("select count(*) from td_wf_eform_step where busi_id = ?", cc_form_instanceid));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
