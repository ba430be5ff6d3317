/*
 * Holds nine independent String properties with getters and setters and no logic. Nothing is
 * validated, defaulted or derived, so each value stays null until set. Alongside the id, form,
 * control name, type, initial value and description it carries ext_ctrlId and oid, which the class
 * neither checks nor links to the others.
 */
package com.meltano.spi.bean;

/**
 * 表单控件（td_form_ctrlattr 的一行）：控件id、所属表单、控件名称、字段类型、初值、字段说明
 */
public class FormCtrl {
	/**
	 * id and ctrlId are separate properties, and nothing here ties one to the other.
	 */
	private String id;
	private String formId;
	private String ctrlId;
	private String ext_ctrlId;
	private String oid;
	private String ctrName;
	private String fieldType;
	private String initValue;
	private String fieldDesc;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFormId() {
		return formId;
	}
	public void setFormId(String formId) {
		this.formId = formId;
	}
	public String getCtrlId() {
		return ctrlId;
	}
	public void setCtrlId(String ctrlId) {
		this.ctrlId = ctrlId;
	}
	public String getExt_ctrlId() {
		return ext_ctrlId;
	}
	public void setExt_ctrlId(String ext_ctrlId) {
		this.ext_ctrlId = ext_ctrlId;
	}
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getCtrName() {
		return ctrName;
	}
	public void setCtrName(String ctrName) {
		this.ctrName = ctrName;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	public String getInitValue() {
		return initValue;
	}
	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}
	public String getFieldDesc() {
		return fieldDesc;
	}
	public void setFieldDesc(String fieldDesc) {
		this.fieldDesc = fieldDesc;
	}
}
