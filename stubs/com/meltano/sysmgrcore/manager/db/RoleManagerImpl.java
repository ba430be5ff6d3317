/*
 * Stand-in for the platform's role service (com.meltano.sysmgrcore.manager.db.RoleManagerImpl):
 * the roles of a user, from td_sm_userrole and td_sm_role.
 */
package com.meltano.sysmgrcore.manager.db;

import java.sql.SQLException;
import java.util.List;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.sysmgrcore.entity.Role;
import com.meltano.sysmgrcore.entity.User;
import com.meltano.sysmgrcore.exception.ManagerException;

public class RoleManagerImpl {

	public List getAllRoleList(String userId) throws ManagerException {
		try {
			return SQLExecutor.queryList(Role.class, "select r.role_id as roleId, r.role_name as roleName from td_sm_role r"
					+ " where r.role_id in (select ur.role_id from td_sm_userrole ur where ur.user_id = ?) order by r.role_id", userId);
		} catch (SQLException e) {
			throw new ManagerException("role list failed", e);
		}
	}

	public List getRoleListByUserRole(User user) throws ManagerException {
		return getAllRoleList(String.valueOf(user.getUserId()));
	}
}
