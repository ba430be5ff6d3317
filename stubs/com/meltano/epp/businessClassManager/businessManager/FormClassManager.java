/*
 * Stand-in for the platform's form business-class store
 * (com.meltano.epp.businessClassManager.businessManager.FormClassManager) over tb_form_class.
 */
package com.meltano.epp.businessClassManager.businessManager;

import java.sql.SQLException;
import java.util.List;

import com.frameworkset.common.poolman.SQLExecutor;
import com.frameworkset.util.ListInfo;
import com.meltano.epp.businessClassManager.vo.FormClass;
import com.meltano.sysmgrcore.exception.ManagerException;

public class FormClassManager {

	private static final String SELECT = "select ec_id, ec_name, ec_upid, app_id from tb_form_class ";

	public List getEformClassList(String appId, String upId) throws ManagerException {
		try {
			return SQLExecutor.queryList(FormClass.class, SELECT + "where app_id = ? and ec_upid = ? order by ec_id", appId, upId);
		} catch (SQLException e) {
			throw new ManagerException("form class list failed", e);
		}
	}

	public ListInfo getEformClassList(String appId, String upId, long offset, int size) throws SQLException {
		return SQLExecutor.queryListInfo(FormClass.class, SELECT + "where app_id = ? and ec_upid = ? order by ec_id", offset, size, appId, upId);
	}

	public List getEformClassListByUpId(String upId) throws SQLException {
		return SQLExecutor.queryList(FormClass.class, SELECT + "where ec_upid = ? order by ec_id", upId);
	}
}
