/*
 * Stand-in for the platform's resource-permission service
 * (com.meltano.sysmgrcore.manager.db.ResManagerImpl): the resources granted (td_sm_roleresop,
 * types 'user' with role_id = the user id, or 'role' for the user's roles) with their type names.
 */
package com.meltano.sysmgrcore.manager.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import com.frameworkset.common.poolman.SQLExecutor;
import com.frameworkset.util.ListInfo;
import com.meltano.sysmgrcore.entity.Permission;

public class ResManagerImpl {

	public ListInfo getResList(Map params, long offset, int size) {
		try {
			return getResList((String) params.get("type"), (String) params.get("id"), offset, size);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public ListInfo getResList(String type, String id, long offset, int size) throws SQLException {
		ListInfo list = SQLExecutor.queryListInfo(Permission.class, "select distinct p.res_id as resId, t.restype_name as resTypeName"
				+ " from td_sm_roleresop p, td_sm_restype t where p.restype_id = t.restype_id and ((p.types = ? and p.role_id = ?)"
				+ " or (p.types = 'role' and ? = 'user' and p.role_id in (select ur.role_id from td_sm_userrole ur where ur.user_id = ?)))"
				+ " order by p.res_id", offset, size, type, id, type, id);
		if (list.getDatas() == null) { // bboss leaves no list when nothing matched; the callers iterate it
			list.setDatas(new ArrayList());
		}
		return list;
	}
}
