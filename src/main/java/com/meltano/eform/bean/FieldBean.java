/*
 * Serializable bean holding a field's fdname and chname strings, both starting empty, with plain
 * accessors.
 */
package com.meltano.eform.bean;

import java.io.Serializable;

public class FieldBean implements Serializable {
	String fdname = "";
	String chname = "";

	public String getFdname() {
		return fdname;
	}

	public void setFdname(String fdname) {
		this.fdname = fdname;
	}

	public String getChname() {
		return chname;
	}

	public void setChname(String chname) {
		this.chname = chname;
	}
}
