package com.meltano.eform.bean.form;

/**
 * <wlk>表单设计Bean对象，是对EFORM_COMPONENT_METADATA表的封装</wlk>
 *
 */

public class DesignForm extends AbstractForm{
 
	/***
	 * 表单分类ID
	 */
	protected String eform_class_id;
	/**
	 * 表单存储方式 ZF正式表单，LS临时表单
	 */
	protected String store_type;
	/**
	 * 表单备注
	 */
	protected String remark;
	/**
	 * 表单版本
	 */
	protected String dj_ver;
	/**
	 * 表单创建者
	 */
	protected String creator;
	/**
	 * 表单创建时间
	 */
	protected String creattime;
	/**
	 *表单的发布状态 
	 */
	protected String publishState ;
	/**
	 * 表单发布时间
	 */
	protected String publishTime ;
	/**
	 * 表单发布者
	 */
	protected String publisher;
	/**
	 * 表单类型 0自建/1业务
	 */
	protected String dj_mtype;
	protected String procattr;
	/**
	 * 所属应用适配器ID
	 */
	protected String app_id;
	/**
	 * 是否有痕迹模板控件
	 */
	protected String hasOffice = "0";
	/**
	 * 是否有上传附件控件
	 */
	protected String hasUpload = "0";
	/**
	 * 是否有GA编辑器控件
	 */
	protected String hasGaeditor = "0";
	/**
	 * 表单所使用的数据集 DS_ID 之间使用英文的,号分割
	 */
	protected String ds_ids ;
	
	  
	/**
	 * Defaults are form type "ZW" and dj_mtype "0", while FormModel starts at "1". store_type,
	 * isfunction and stmptable start empty, not null.
	 */
	public DesignForm(){
		super.djlx = FormKey.DJLX;
		this.dj_mtype = "0" ;  //自建表单为0 ,业务表单为1
		this.store_type = ""; //zw 正式表单,ls 临时表单
		this.isfunction = "";
		this.stmptable = "";
	}
	
	/**
	 * djsn starts equal to djid; a later setDjid does not keep them in step.
	 */
	public DesignForm(String djid){
		this();
		this.djid = djid;//其实只有表单id是不够的,还需要知道表单属于哪一个应用
		djsn = djid;
		
	}
	
	
	/**
	 * Chains through this(djid), so the defaults and the djsn copy apply before these arguments
	 * are set.
	 */
	public DesignForm(String app_id,String djid,String dj_name,String designtext,String xmltext,String djposition,String procattr){
		this(djid);
		this.app_id = app_id;
		this.dj_name = dj_name;
		this.designtext = designtext;
		this.xmltext = xmltext;
		this.djposition = djposition;
		this.procattr = procattr;
	}

 

	/**
	 * @return the hasOffice
	 */
	public String getHasOffice() {
		return hasOffice;
	}


	/**
	 * @param hasOffice the hasOffice to set
	 */
	public void setHasOffice(String hasOffice) {
		// getOfficeType counts only the exact string "1"; "true" or " 1" read as absent, and null
		// makes getOfficeType throw.
		this.hasOffice = hasOffice;
	}


	/**
	 * @return the hasUpload
	 */
	public String getHasUpload() {
		return hasUpload;
	}


	/**
	 * @param hasUpload the hasUpload to set
	 */
	public void setHasUpload(String hasUpload) {
		// getUploadType counts only the exact string "1"; null makes it throw.
		this.hasUpload = hasUpload;
	}


	/**
	 * @return the hasGaeditor
	 */
	public String getHasGaeditor() {
		return hasGaeditor;
	}


	/**
	 * @param hasGaeditor the hasGaeditor to set
	 */
	public void setHasGaeditor(String hasGaeditor) {
		// getGaeditorType counts only the exact string "1"; null makes it throw.
		this.hasGaeditor = hasGaeditor;
	}


	/**
	 * @return the store_type
	 */
	public String getStore_type() {
		return store_type;
	}


	/**
	 * @param store_type the store_type to set
	 */
	public void setStore_type(String store_type) {
		this.store_type = store_type;
	}


	/**
	 * @return the app_id
	 */
	public String getApp_id() {
		return app_id;
	}


	/**
	 * @param app_id the app_id to set
	 */
	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}


	/**
	 * @return the eform_class_id
	 */
	public String getEform_class_id() {
		return eform_class_id;
	}


	/**
	 * @param eform_class_id the eform_class_id to set
	 */
	public void setEform_class_id(String eform_class_id) {
		this.eform_class_id = eform_class_id;
	}


	/**
	 * @return the dj_ver
	 */
	public String getDj_ver() {
		return dj_ver;
	}


	/**
	 * @param dj_ver the dj_ver to set
	 */
	public void setDj_ver(String dj_ver) {
		this.dj_ver = dj_ver;
	}


	/**
	 * @return the creator
	 */
	public String getCreator() {
		return creator;
	}


	/**
	 * @param creator the creator to set
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}


	/**
	 * @return the creattime
	 */
	public String getCreattime() {
		return creattime;
	}


	/**
	 * @param creattime the creattime to set
	 */
	public void setCreattime(String creattime) {
		this.creattime = creattime;
	}


	/**
	 * @return the publishState
	 */
	public String getPublishState() {
		return publishState;
	}


	/**
	 * @param publishState the publishState to set
	 */
	public void setPublishState(String publishState) {
		this.publishState = publishState;
	}


	/**
	 * @return the publishTime
	 */
	public String getPublishTime() {
		return publishTime;
	}


	/**
	 * @param publishTime the publishTime to set
	 */
	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}


	/**
	 * @return the publisher
	 */
	public String getPublisher() {
		return publisher;
	}


	/**
	 * @param publisher the publisher to set
	 */
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}


	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}


	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}


	/**
	 * @return the dj_mtype
	 */
	public String getDj_mtype() {
		return dj_mtype;
	}


	/**
	 * @param dj_mtype the dj_mtype to set
	 */
	public void setDj_mtype(String dj_mtype) {
		this.dj_mtype = dj_mtype;
	}


	/**
	 * @return the procattr
	 */
	public String getProcattr() {
		return procattr;
	}


	/**
	 * @param procattr the procattr to set
	 */
	public void setProcattr(String procattr) {
		this.procattr = procattr;
	}


	/**
	 * @return the ds_ids
	 */
	public String getDs_ids() {
		return ds_ids;
	}


	/**
	 * @param ds_ids the ds_ids to set
	 */
	public void setDs_ids(String ds_ids) {
		// Stored as given; no splitting or trimming is done here.
		this.ds_ids = ds_ids;
	}


	/**
	 * Returns FormKey values ("WebOffice" or "other"), while FormModel returns "OFFICE" or
	 * "NO_THIS_CONTROL", so results of the two classes do not compare equal.
	 */
	public String getOfficeType(){
		if(hasOffice.equals("1")){
			return FormKey.OFFICE;
		}
		return FormKey.OTHER_CONTROL;
	}
	
	public String getGaeditorType(){
		if(hasGaeditor.equals("1")){
			return FormKey.GAEDITOR;
		}
		return FormKey.OTHER_CONTROL;
	}
	
	public String getUploadType(){
		if(hasUpload.equals("1")){
			return FormKey.UPLOAD;
		}
		return FormKey.OTHER_CONTROL;
	}
	
	/**
	 * These expose the FormKey constants through instance getters so they can be read as bean
	 * properties and compared with the get*Type results.
	 */
	public String getOFFICE(){
		return FormKey.OFFICE;
	}
	
	public String getUPLOAD(){
		return FormKey.UPLOAD;
	}
	
	public String getGAEDITOR(){
		return FormKey.GAEDITOR;
	}
	
	public String getOTHER_CONTROL(){
		return FormKey.OTHER_CONTROL;
	}  
	
}
