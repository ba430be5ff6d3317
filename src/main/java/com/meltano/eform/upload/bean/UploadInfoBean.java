/*
 * Carries the inputs of one upload: the control and its instance, document numbers, the workflow
 * instance, a set of ref_* values naming another control and document, the creator and a relative
 * save path. Object fields start as null. toString produces a one-line diagnostic dump.
 */
package com.meltano.eform.upload.bean;

public class UploadInfoBean {

	private String ctrlId;
	private String djsn;
	private String djbh;
	private String ctrlInsId;
	private String note;
	private String cc_form_instanceid;
	/**
	 * A primitive boolean, so isInWorkFlow returns false until a setter changes it.
	 */
	private boolean inWorkFlow;
	private String ref_ctrlId;
	private String ref_djbh;
	private String ref_djid;
	private String ref_cc_form_instanceid;
	private String creator;
	private String relativePath;//上传文件的相对保存路径
	
	

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note
	 *            the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the cc_form_instanceid
	 */
	public String getCc_form_instanceid() {
		return cc_form_instanceid;
	}

	/**
	 * @param cc_form_instanceid
	 *            the cc_form_instanceid to set
	 */
	public void setCc_form_instanceid(String cc_form_instanceid) {
		this.cc_form_instanceid = cc_form_instanceid;
	}

	/**
	 * @return the ctrlId
	 */
	public String getCtrlId() {
		return ctrlId;
	}

	/**
	 * @param ctrlId
	 *            the ctrlId to set
	 */
	public void setCtrlId(String ctrlId) {
		this.ctrlId = ctrlId;
	}

	/**
	 * @return the djsn
	 */
	public String getDjsn() {
		return djsn;
	}

	/**
	 * @param djsn
	 *            the djsn to set
	 */
	public void setDjsn(String djsn) {
		this.djsn = djsn;
	}

	/**
	 * @return the djbh
	 */
	public String getDjbh() {
		return djbh;
	}

	/**
	 * @param djbh
	 *            the djbh to set
	 */
	public void setDjbh(String djbh) {
		this.djbh = djbh;
	}

	/**
	 * @return the inWorkFlow
	 */
	public boolean isInWorkFlow() {
		return inWorkFlow;
	}

	/**
	 * @param inWorkFlow
	 *            the inWorkFlow to set
	 */
	public void setInWorkFlow(boolean inWorkFlow) {
		this.inWorkFlow = inWorkFlow;
	}

	/**
	 * @return the ctrlInsId
	 */
	public String getCtrlInsId() {
		return ctrlInsId;
	}

	/**
	 * @param ctrlInsId
	 *            the ctrlInsId to set
	 */
	public void setCtrlInsId(String ctrlInsId) {
		this.ctrlInsId = ctrlInsId;
	}

	public String getRef_ctrlId() {
		return ref_ctrlId;
	}

	public void setRef_ctrlId(String ref_ctrlId) {
		this.ref_ctrlId = ref_ctrlId;
	}

	public String getRef_djbh() {
		return ref_djbh;
	}

	public void setRef_djbh(String ref_djbh) {
		this.ref_djbh = ref_djbh;
	}

	public String getRef_djid() {
		return ref_djid;
	}

	public void setRef_djid(String ref_djid) {
		this.ref_djid = ref_djid;
	}

	public String getRef_cc_form_instanceid() {
		return ref_cc_form_instanceid;
	}

	public void setRef_cc_form_instanceid(String ref_cc_form_instanceid) {
		this.ref_cc_form_instanceid = ref_cc_form_instanceid;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// hashCode is not overridden, so this is Object's identity hash. It tells instances apart
		// in logs, not equal contents.
		sb.append(UploadInfoBean.class.getSimpleName() + ":" + hashCode() + "{ ");
		// Values are joined with string concatenation, so null fields print as "null".
		sb.append("ctrlId=" + getCtrlId() + ", ");
		sb.append("djsn=" + getDjsn() + ", ");
		sb.append("djbh=" + getDjbh() + ", ");
		sb.append("ctrlInsId=" + getCtrlInsId() + ", ");
		sb.append("note=" + getNote() + ", ");
		sb.append("cc_form_instanceid=" + getCc_form_instanceid() + ", ");
		sb.append("inWorkFlow=" + isInWorkFlow() + ", ");
		sb.append("ref_ctrlId=" + getRef_ctrlId() + ", ");
		sb.append("ref_djbh=" + getRef_djbh() + ", ");
		sb.append("ref_djid=" + getRef_djid() + ", ");
		// creator and relativePath are left out of this output.
		sb.append("ref_cc_form_instanceid=" + getRef_cc_form_instanceid() + " ");
		sb.append(" }");
		return sb.toString();
	}
}
