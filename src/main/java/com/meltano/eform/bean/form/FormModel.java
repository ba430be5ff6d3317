package com.meltano.eform.bean.form;

/**
 * <wlk>表单模型类，是对EFORM_COMPONENT_METADATA表的封装</wlk>
 * 
 */

public class FormModel extends AbstractForm {

	/**
	 * Instance fields, not static, so they are read through an object or the getters below. Their
	 * values differ from FormKey's, e.g. "OFFICE" here against "WebOffice" there.
	 */
	public final String OFFICE = "OFFICE";

	public final String UPLOAD = "UPLOAD";

	public final String GAEDITOR = "GAEDITOR";

	/**
	 * Returned by the get*Type methods when the flag is false, where DesignForm returns
	 * FormKey.OTHER_CONTROL instead.
	 */
	public final String NO_THIS_CONTROL = "NO_THIS_CONTROL";

	/**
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
	 * 表单的发布状态
	 */
	protected String publishState;
	/**
	 * 表单发布时间
	 */
	protected String publishTime;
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
	protected boolean hasOffice = false;
	/**
	 * 是否有上传附件控件
	 */
	protected boolean hasUpload = false;
	/**
	 * 是否有GA编辑器控件
	 */
	protected boolean hasGaeditor = false;
	/**
	 * 表单所使用的数据集 DS_ID 的集合
	 */
	protected String[] ds_ids;

	/**
	 * dj_mtype starts at "1" here but "0" in DesignForm; the other defaults match.
	 */
	public FormModel() {
		super.djlx = FormKey.DJLX;
		this.dj_mtype = "1";  // 自建表单为0，业务表单为1
		this.store_type = ""; // ZW 正式表单，LS 临时表单
		this.isfunction = "";
		this.stmptable = "";
	}

	/**
	 * djsn copies djid once; a later setDjid leaves djsn unchanged.
	 */
	public FormModel(String djid) {
		this();
		this.djid = djid;// 其实只有表单ID是不够的，还需要知道表单属于哪一个应用
		djsn = djid;
	}

	/**
	 * Runs this(djid) first, so the defaults and djsn are set before these arguments.
	 */
	public FormModel(String app_id, String djid, String dj_name, String designtext, String xmltext, String djposition,
			String procattr) {
		this(djid);
		this.app_id = app_id;
		this.dj_name = dj_name;
		this.designtext = designtext;
		this.xmltext = xmltext;
		this.djposition = djposition;
		this.procattr = procattr;
	}

	/**
	 * @return the hasUpload
	 */
	public boolean isHasUpload() {
		return hasUpload;
	}

	/**
	 * @param hasUpload
	 *            the hasUpload to set
	 */
	public void setHasUpload(boolean hasUpload) {
		// The flags are booleans here, so unlike DesignForm there is no string to misread and no
		// null case.
		this.hasUpload = hasUpload;
	}

	/**
	 * @return the hasGaeditor
	 */
	public boolean isHasGaeditor() {
		return hasGaeditor;
	}

	/**
	 * @param hasGaeditor
	 *            the hasGaeditor to set
	 */
	public void setHasGaeditor(boolean hasGaeditor) {
		this.hasGaeditor = hasGaeditor;
	}

	/**
	 * @return the store_type
	 */
	public String getStore_type() {
		return store_type;
	}

	/**
	 * @param store_type
	 *            the store_type to set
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
	 * @param app_id
	 *            the app_id to set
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
	 * @param eform_class_id
	 *            the eform_class_id to set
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
	 * @param dj_ver
	 *            the dj_ver to set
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
	 * @param creator
	 *            the creator to set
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
	 * @param creattime
	 *            the creattime to set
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
	 * @param publishState
	 *            the publishState to set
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
	 * @param publishTime
	 *            the publishTime to set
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
	 * @param publisher
	 *            the publisher to set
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
	 * @param remark
	 *            the remark to set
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
	 * @param dj_mtype
	 *            the dj_mtype to set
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
	 * @param procattr
	 *            the procattr to set
	 */
	public void setProcattr(String procattr) {
		this.procattr = procattr;
	}

	/**
	 * @return the hasOffice
	 */
	public boolean isHasOffice() {
		return hasOffice;
	}

	/**
	 * @param hasOffice
	 *            the hasOffice to set
	 */
	public void setHasOffice(boolean hasOffice) {
		this.hasOffice = hasOffice;
	}

	/**
	 * @return the ds_ids
	 */
	public String[] getDs_ids() {
		return ds_ids;
	}

	/**
	 * @param ds_ids
	 *            the ds_ids to set
	 */
	public void setDs_ids(String[] ds_ids) {
		// Stores the given array itself, so later changes the caller makes to it show through
		// getDs_ids; null is kept as null.
		this.ds_ids = ds_ids;
	}

	/**
	 * Maps the flag to this class's own constants, not FormKey's.
	 */
	public String getOfficeType() {
		if (hasOffice) {
			return OFFICE;
		}
		return NO_THIS_CONTROL;
	}

	public String getGaeditorType() {
		if (hasGaeditor) {
			return GAEDITOR;
		}
		return NO_THIS_CONTROL;
	}

	public String getUploadType() {
		if (hasUpload) {
			return UPLOAD;
		}
		return NO_THIS_CONTROL;
	}

	/**
	 * These getters expose the instance constants as bean properties so they can be compared with
	 * the get*Type results.
	 */
	public String getOFFICE() {
		return OFFICE;
	}

	public String getUPLOAD() {
		return UPLOAD;
	}

	public String getGAEDITOR() {
		return GAEDITOR;
	}

	public String getNO_THIS_CONTROL() {
		return NO_THIS_CONTROL;
	}
}
