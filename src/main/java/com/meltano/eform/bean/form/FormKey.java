/*
 * String keys shared by the form beans. DesignForm's type getters return OFFICE, UPLOAD or
 * GAEDITOR when the matching flag is "1", and OTHER_CONTROL otherwise.
 */
package com.meltano.eform.bean.form;

/**
 * <wlk>表单数据KEY 用来对转换后的数据进行统一</wlk>
 * 
 */

public class FormKey {
	
 	/**
	 * 表单类型:业务表单
	 */
	public static final String WORKFLOW_FORM = "WORKFLOW_FORM";
	/**
	 * 表单类型:自建表单
	 */
	public static final String NONE_WORKFLOW_FORM = "NONE_WORKFLOW_FORM";
	/**
	 * 所属使用的数据集
	 */
	public static final String DATASET = "dataset";
	
	public static final String OFFICE = "WebOffice";
	
	public static final String UPLOAD = "upload";
	
	public static final String GAEDITOR = "gaEditor";
	
	/**
	 * Returned for any flag value other than "1", including the default "0".
	 */
	public static final String OTHER_CONTROL = "other";

	public static final String ExtUpload = "ExtUpload";
	
	 

	
	public static final String FORM_SEQ = "SEQ_DJID_INS";

	public static final String OFFICE_SEQ = "SEQ_OFFICE_INS";

	public static final String UPLOAD_SEQ = "SEQ_UPLOAD_INS";
	
	public static final String GAEDITOR_SEQ = "SEQ_GAEDITOR_INS";

	public static final String OTHER_CONTROL_SEQ = "SEQ_OTHER_INS";

	/**
	 * Same string as UPLOAD_SEQ, so both keys name one sequence.
	 */
	public static final String EXTUPLOAD_SEQ = "SEQ_UPLOAD_INS";
	
	/**
	 * Default djlx set by the no-argument DesignForm and FormModel constructors.
	 */
	public static final String DJLX = "ZW";
	
	public static final String APP_ID = "@app_id@";
	
	public static final String REGEX_APP_ID = "@app_id@";
	  
 

}
