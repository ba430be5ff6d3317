/*
 * Runtime model of an Office control that carries a ctrl_insid and a status string on top of
 * RunCommonCtrl's identifiers, and persists through ControlRunManager.saveRunOffice.
 */
package com.meltano.eform.bean.control;

import com.meltano.eform.business.ControlRunManager;

/**
 * Office控件运行时model类。
 */
public class RunOfficeCtrl extends RunCommonCtrl{
	public RunOfficeCtrl(String djid,String ctrlId){
		super(djid,ctrlId);
	}
	public RunOfficeCtrl(String djid,String ctrlId,String cc_form_instanceid){
		super(djid,ctrlId,cc_form_instanceid);
	}
	/**
	 * The businessId argument is stored as ctrl_insid; status stays "0" unless the five-argument
	 * constructor supplies one.
	 */
	public RunOfficeCtrl(String djid,String ctrlId,String cc_form_instanceid,String businessId){
		super(djid,ctrlId,cc_form_instanceid);
		this.ctrl_insid=businessId;
	}
	public RunOfficeCtrl(String djid,String ctrlId,String cc_form_instanceid,String businessId,String status){
		this(djid,ctrlId,cc_form_instanceid,businessId);
		this.status=status;
	}
	private String ctrl_insid;
	private String status="0";
	public String getCtrl_insid() {
		return ctrl_insid;
	}
	public void setCtrl_insid(String ctrl_insid) {
		this.ctrl_insid = ctrl_insid;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	 
	public boolean save() {
		return ControlRunManager.saveRunOffice(this);
	}

}
