/*
 * Stand-in for the platform's organisation tree cache
 * (com.meltano.sysmgrcore.manager.db.OrgCacheManager): reads td_sm_organization each time.
 */
package com.meltano.sysmgrcore.manager.db;

import java.sql.SQLException;
import java.util.List;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.manager.OrgManager;

public class OrgCacheManager {

	private static final OrgCacheManager instance = new OrgCacheManager();

	public static OrgCacheManager getInstance() {
		return instance;
	}

	public boolean hasSubOrg(String orgId) throws SQLException {
		return !"0".equals(SQLExecutor.queryField("select count(*) from td_sm_organization where parent_id = ?", orgId));
	}

	public List getSubOrganizations(String orgId) throws SQLException {
		return SQLExecutor.queryList(Organization.class, "select " + OrgManager.ORG_COLUMNS
				+ " from td_sm_organization o where o.parent_id = ? order by o.org_sn", orgId);
	}
}
