/*
 * Stand-in for the platform's organisation service (com.meltano.sysmgrcore.manager.OrgManager)
 * over td_sm_organization and td_sm_userjoborg.
 */
package com.meltano.sysmgrcore.manager;

import java.sql.SQLException;
import java.util.List;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.exception.ManagerException;

public class OrgManager {

	public static final String ORG_COLUMNS = "o.org_id as orgId, o.org_name as orgName, o.remark5 as remark5";

	public Organization getOrgById(String orgId) throws SQLException {
		return SQLExecutor.queryObject(Organization.class, "select " + ORG_COLUMNS + " from td_sm_organization o where o.org_id = ?", orgId);
	}

	public List getOrgListOfUser(String userId) throws ManagerException {
		try {
			return SQLExecutor.queryList(Organization.class, "select " + ORG_COLUMNS + " from td_sm_organization o where o.org_id in"
					+ " (select b.org_id from td_sm_userjoborg b where b.user_id = ?) order by o.org_sn", userId);
		} catch (SQLException e) {
			throw new ManagerException("getOrgListOfUser failed", e);
		}
	}
}
