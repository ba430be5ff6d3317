/*
 * Stand-in for the platform's user entity (com.meltano.sysmgrcore.entity.User): a td_sm_user row.
 */
package com.meltano.sysmgrcore.entity;

public class User {

	private Integer userId;

	private String userName;

	private String userRealname;

	public User() {
	}

	public User(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserRealname() {
		return userRealname;
	}

	public void setUserRealname(String userRealname) {
		this.userRealname = userRealname;
	}
}
