/*
 * Stand-in for the platform's organisation entity (com.meltano.sysmgrcore.entity.Organization):
 * a td_sm_organization row.
 */
package com.meltano.sysmgrcore.entity;

public class Organization {

	private String orgId;

	private String orgName;

	private String remark5;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getRemark5() {
		return remark5;
	}

	public void setRemark5(String remark5) {
		this.remark5 = remark5;
	}
}
