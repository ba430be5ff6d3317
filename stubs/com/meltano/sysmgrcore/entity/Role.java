/*
 * Stand-in for the platform's role entity (com.meltano.sysmgrcore.entity.Role): a td_sm_role row.
 */
package com.meltano.sysmgrcore.entity;

public class Role {

	private String roleId;

	private String roleName;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
