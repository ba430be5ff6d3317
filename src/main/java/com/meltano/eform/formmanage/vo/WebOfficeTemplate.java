/*
 * Carries one row of the template list as five independent String properties with matching getters
 * and setters. Nothing is validated, defaulted or derived: every field stays null until its setter
 * runs, and each getter returns what was last set.
 */
package com.meltano.eform.formmanage.vo;

/**
 * 正文模板（td_octl_template_file 的一行）：WebOfficeTemplateManager 分页列表的行。
 */
public class WebOfficeTemplate {

	private String recordID;
	private String fileName;
	private String fileType;
	private String descript;
	private String orgName;

	public String getRecordID() {
		return recordID;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getDescript() {
		return descript;
	}

	public void setDescript(String descript) {
		this.descript = descript;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
}
