/*
 * Stand-in for the platform's sign-in (com.meltano.security.AccessControl), which no registry serves.
 * The signed-in account is the session attribute "userAccount"; its user is the td_sm_user row with
 * that user_name. The current system id is the session attribute "subsystem_id", else "module".
 */
package com.meltano.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.frameworkset.security.DefaultAccessControl;

import com.meltano.sysmgrcore.entity.Role;
import com.meltano.sysmgrcore.entity.User;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.meltano.sysmgrcore.manager.SecurityDatabase;
import com.meltano.sysmgrcore.manager.db.RoleManagerImpl;

public class AccessControl extends DefaultAccessControl {

	private HttpSession session;

	private User user;

	public static AccessControl getInstance() {
		return new AccessControl();
	}

	public boolean checkAccess(HttpServletRequest request, HttpServletResponse response) {
		return checkAccess(request, response, true);
	}

	public boolean checkAccess(HttpServletRequest request, HttpServletResponse response, boolean protect) {
		return checkAccess(request.getSession(true));
	}

	public boolean checkAccess(HttpSession session) {
		this.session = session;
		String account = getUserAccount();
		user = account == null ? null : SecurityDatabase.getUserManager().getUserByName(account);
		return user != null;
	}

	public String getUserAccount() {
		return session == null ? null : (String) session.getAttribute("userAccount");
	}

	public String getUserName() {
		return user == null ? null : user.getUserRealname();
	}

	public String getUserID() {
		return user == null ? null : String.valueOf(user.getUserId());
	}

	public String getUserAttribute(String name) {
		if ("userAccount".equals(name))
			return getUserAccount();
		if ("userName".equals(name))
			return getUserName();
		if ("userID".equals(name))
			return getUserID();
		return null;
	}

	/** An administrator holds role "1". */
	public boolean isAdmin() {
		if (user == null)
			return false;
		try {
			for (Object role : new RoleManagerImpl().getRoleListByUserRole(user))
				if ("1".equals(((Role) role).getRoleId()))
					return true;
		} catch (ManagerException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getCurrentSystemID() {
		Object id = session == null ? null : session.getAttribute("subsystem_id");
		return id == null ? "module" : id.toString();
	}
}
