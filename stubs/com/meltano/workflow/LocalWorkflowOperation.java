/*
 * Stand-in for the workflow engine's IWorkflowOperation (SPI provider "workflowOperation"), which is
 * another program. It does the form's part of a step in one transaction: the "@"-joined deleteSql,
 * the stored procedure of storeProc_arr, the eformSaveSql statements, and records the step in
 * td_wf_eform_step. It answers "true"; a failure is thrown to RunForm, which reports it.
 */
package com.meltano.workflow;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import com.frameworkset.common.poolman.DBUtil;
import com.meltano.spi.api.IWorkflowOperation;

public class LocalWorkflowOperation implements IWorkflowOperation {

	public String service(HashMap<String, Object> params) throws Exception {
		Connection conn = DBUtil.getConection();
		try {
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();
			String deleteSql = (String) params.get("deleteSql");
			if (deleteSql != null)
				for (String sql : deleteSql.split("@"))
					if (sql.trim().length() > 0)
						stmt.executeUpdate(sql);
			String[] proc = (String[]) params.get("storeProc_arr");
			if (proc != null && proc[0] != null) {
				CallableStatement call = conn.prepareCall(proc[0]);
				call.setString(1, proc[1]);
				call.setString(2, proc[2]);
				call.executeUpdate();
				call.close();
			}
			List saveSql = (List) params.get("eformSaveSql");
			if (saveSql != null)
				for (Object sql : saveSql)
					if (sql != null && ((String) sql).trim().length() > 0)
						stmt.executeUpdate((String) sql);
			stmt.close();
			PreparedStatement ps = conn.prepareStatement("insert into td_wf_eform_step (busi_id, proc_ins_id, act_ins_id, act_def_id,"
					+ " oper_type, user_name, oper_time) values (?, ?, ?, ?, ?, ?, sysdate)");
			ps.setString(1, (String) params.get("busiId"));
			ps.setString(2, (String) params.get("procInsId"));
			ps.setString(3, (String) params.get("actInsId"));
			ps.setString(4, (String) params.get("actDefId"));
			ps.setString(5, (String) params.get("operType"));
			ps.setString(6, (String) params.get("userName"));
			ps.executeUpdate();
			ps.close();
			conn.commit();
			return "true";
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}
	}
}
