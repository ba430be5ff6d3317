/*
 * Stand-in for the platform's user service (com.meltano.sysmgrcore.manager.UserManager) over
 * td_sm_user and td_sm_userjoborg (a user's place in an organisation).
 */
package com.meltano.sysmgrcore.manager;

import java.sql.SQLException;
import java.util.List;

import com.frameworkset.common.poolman.SQLExecutor;
import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.entity.User;

public class UserManager {

	static final String USER_COLUMNS = "u.user_id as userId, u.user_name as userName, u.user_realname as userRealname";

	public User getUserByName(String userName) {
		try {
			return SQLExecutor.queryObject(User.class, "select " + USER_COLUMNS + " from td_sm_user u where u.user_name = ?", userName);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isContainUser(Organization org) throws SQLException {
		return !"0".equals(SQLExecutor.queryField("select count(*) from td_sm_userjoborg where org_id = ?", org.getOrgId()));
	}

	public List getUserList(Organization org) throws SQLException {
		return SQLExecutor.queryList(User.class, "select " + USER_COLUMNS + " from td_sm_user u where u.user_id in"
				+ " (select b.user_id from td_sm_userjoborg b where b.org_id = ?) order by u.user_id", org.getOrgId());
	}
}
