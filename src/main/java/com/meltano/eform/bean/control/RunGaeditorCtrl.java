/*
 * Runtime model of a GAEditor control that adds a ctrl_insid value to the identifiers kept by
 * RunCommonCtrl and saves itself through ControlRunManager.saveRunGaeditor.
 */
package com.meltano.eform.bean.control;

import com.meltano.eform.business.ControlRunManager;

/**
 * GAEditor控件运行时model类。
 */
public class RunGaeditorCtrl extends RunCommonCtrl{
	public RunGaeditorCtrl(String djid,String ctrlId){
		super(djid,ctrlId);
	}
	public RunGaeditorCtrl(String djid,String ctrlId,String cc_form_instanceid){
		super(djid,ctrlId,cc_form_instanceid);
	}
	public RunGaeditorCtrl(String djid,String ctrlId,String cc_form_instanceid,String ctrl_insid){
		super(djid,ctrlId,cc_form_instanceid);
		this.ctrl_insid=ctrl_insid;
	}
	private String ctrl_insid;
	public String getCtrl_insid() {
		return ctrl_insid;
	}
	public void setCtrl_insid(String ctrl_insid) {
		this.ctrl_insid = ctrl_insid;
	}
	/**
	 * Returns the success flag the manager reports.
	 */
	public boolean save() {
		return ControlRunManager.saveRunGaeditor(this);
	}

}
