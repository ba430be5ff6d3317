/*
 * Holds fourteen string fields describing one form record. Each field has a getter and setter that
 * store and return the value unchanged, with no validation or conversion.
 */
package com.meltano.spi.bean;

public class Eform {
	/**
	 * For the underscore-named fields, the bean accessors keep the underscore (getEform_id,
	 * setDj_name) while the setter parameters are camelCase; any mapping by property name must use
	 * the underscore forms.
	 */
	private String eform_id;
	private String djid;
	private String hashtm;
	private String cssfolder;
	private String store_type;
	private String remark;
	private String app_id;
	private String dj_name;
	private String dj_ver;
	private String creator;
	/**
	 * The creation and publishing times are plain strings, so this class enforces no date format.
	 */
	private String creattime;
	/**
	 * publishState is free text; no set of allowed values is checked here.
	 */
	private String publishState;
	private String publishTime;
	private String publisher;
	
	public String getPublishState() {
		return publishState;
	}
	public void setPublishState(String publishState) {
		this.publishState = publishState;
	}
	public String getPublishTime() {
		return publishTime;
	}
	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getCreattime() {
		return creattime;
	}
	public void setCreattime(String creattime) {
		this.creattime = creattime;
	}
	public String getDj_name() {
		return dj_name;
	}
	public void setDj_name(String djName) {
		dj_name = djName;
	}
	public String getDj_ver() {
		return dj_ver;
	}
	public void setDj_ver(String djVer) {
		dj_ver = djVer;
	}
	public String getApp_id() {
		return app_id;
	}
	public void setApp_id(String appId) {
		app_id = appId;
	}
	public String getDjid() {
		return djid;
	}
	public void setDjid(String djid) {
		this.djid = djid;
	}
	public String getEform_id() {
		return eform_id;
	}
	/**
	 * Assigns through the bare field name, because the parameter eformId does not shadow eform_id.
	 */
	public void setEform_id(String eformId) {
		eform_id = eformId;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getStore_type() {
		return store_type;
	}
	public void setStore_type(String storeType) {
		store_type = storeType;
	}
	public String getHashtm() {
		return hashtm;
	}
	public void setHashtm(String hashtm) {
		this.hashtm = hashtm;
	}
	public String getCssfolder() {
		return cssfolder;
	}
	public void setCssfolder(String cssfolder) {
		this.cssfolder = cssfolder;
	}
}
