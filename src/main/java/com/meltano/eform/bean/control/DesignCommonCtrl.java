/*
 * Holds one design-time control record as four strings (the form id, the control id, the control
 * type and its XML), filled either through the four-argument constructor or through the setters,
 * with no checks or logic of its own.
 */
package com.meltano.eform.bean.control;

public class DesignCommonCtrl {
	private String djid;
	
	private String ctrlId;

	private String ctrlType;

	private String ctrlXml;

	
	public DesignCommonCtrl(){
		
	}
	public DesignCommonCtrl(String djid,String ctrlId, String ctrlType, String ctrlXml){
		this.djid = djid;
		this.ctrlId = ctrlId;
		this.ctrlType = ctrlType;
		this.ctrlXml = ctrlXml;
	}

	public String getCtrlId() {
		return ctrlId;
	}

	public void setCtrlId(String ctrlId) {
		this.ctrlId = ctrlId;
	}

	public String getCtrlType() {
		return ctrlType;
	}

	public void setCtrlType(String ctrlType) {
		this.ctrlType = ctrlType;
	}

	public String getCtrlXml() {
		return ctrlXml;
	}

	public void setCtrlXml(String ctrlXml) {
		this.ctrlXml = ctrlXml;
	}
	public String getDjid() {
		return djid;
	}
	public void setDjid(String djid) {
		this.djid = djid;
	}


	
	
}
