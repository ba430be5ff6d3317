/*
 * Serializable bean describing a dataset through its id, a saveastable value and a raw list of
 * fields.
 */
package com.meltano.eform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatasetBean implements Serializable {
	String id = "";

	String saveastable = "";
	/**
	 * Starts as an empty list; the setter stores the caller's list, and the getter returns that
	 * same list.
	 */
	List fieldsList = new ArrayList();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSaveastable() {
		return saveastable;
	}

	public void setSaveastable(String saveastable) {
		this.saveastable = saveastable;
	}

	public List getFieldsList() {
		return fieldsList;
	}

	public void setFieldsList(List fieldsList) {
		this.fieldsList = fieldsList;
	}
}
