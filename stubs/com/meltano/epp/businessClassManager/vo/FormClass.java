/*
 * Stand-in for the platform's form business class (com.meltano.epp.businessClassManager.vo.FormClass):
 * a tb_form_class row.
 */
package com.meltano.epp.businessClassManager.vo;

public class FormClass {

	private String ec_id;

	private String ec_name;

	private String ec_upid;

	private String app_id;

	public String getEc_id() {
		return ec_id;
	}

	public void setEc_id(String ec_id) {
		this.ec_id = ec_id;
	}

	public String getEc_name() {
		return ec_name;
	}

	public void setEc_name(String ec_name) {
		this.ec_name = ec_name;
	}

	public String getEc_upid() {
		return ec_upid;
	}

	public void setEc_upid(String ec_upid) {
		this.ec_upid = ec_upid;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
}
