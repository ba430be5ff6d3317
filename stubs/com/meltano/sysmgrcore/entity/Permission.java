/*
 * Stand-in for the platform's permission entity (com.meltano.sysmgrcore.entity.Permission): one
 * resource granted (td_sm_roleresop) with the name of its resource type (td_sm_restype).
 */
package com.meltano.sysmgrcore.entity;

public class Permission {

	private String resId;

	private String resTypeName;

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getResTypeName() {
		return resTypeName;
	}

	public void setResTypeName(String resTypeName) {
		this.resTypeName = resTypeName;
	}
}
