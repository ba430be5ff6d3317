/*
 * Holds one attachment's metadata as mutable string properties, each starting as the empty string
 * so a getter returns "" rather than null until a setter stores something else. The disk and FTP
 * storage managers read filename, extend, relativePath and attachid from it to name and place the
 * stored file, and read filepos to find it again for download or delete. DBFileManager reads only
 * attachid.
 */
package com.meltano.eform.upload.bean;

/**
 * 附件信息
 */
public class FcAttachBean {
	private String attachid = "";// 附件的唯一标示
	private String djbh = "";// 单据编号
	private String djsn = "";
	private String filename = "";// 文件名
	/**
	 * The managers append this value as is after the encoded base name and strip the name at its
	 * last ".", so a non-blank extend needs a filename that contains a dot, or substring(0, -1)
	 * throws.
	 */
	private String extend = "";// 扩展名
	/**
	 * Download and delete open the file from this value, so it must hold the path the upload step
	 * saved through FcAttachDao.
	 */
	private String filepos = "";// 文件路径
	private String bz = "";// 描述
	private String cc_form_instanceid = "";// 流程实例化id
	private String upload_mode = "";// 上传方式 FTP|DISK|DB
	private String creator = "";//创建者
	/**
	 * DiskFileManager puts this under the configured upload root and throws
	 * IllegalArgumentException if it resolves outside that root.
	 */
	private String relativePath = "";//上传文件的相对路径
	
	/**
	 * @return the relativePath
	 */
	public String getRelativePath() {
		return relativePath;
	}

	/**
	 * @param relativePath the relativePath to set
	 */
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getAttachid() {
		return attachid;
	}

	public void setAttachid(String attachid) {
		this.attachid = attachid;
	}

	public String getDjbh() {
		return djbh;
	}

	public void setDjbh(String djbh) {
		this.djbh = djbh;
	}

	public String getDjsn() {
		return djsn;
	}

	public void setDjsn(String djsn) {
		this.djsn = djsn;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getFilepos() {
		return filepos;
	}

	public void setFilepos(String filepos) {
		this.filepos = filepos;
	}

	public String getBz() {
		return bz;
	}

	public void setBz(String bz) {
		this.bz = bz;
	}

	public String getCc_form_instanceid() {
		return cc_form_instanceid;
	}

	public void setCc_form_instanceid(String cc_form_instanceid) {
		this.cc_form_instanceid = cc_form_instanceid;
	}

	public String getUpload_mode() {
		return upload_mode;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setUpload_mode(String upload_mode) {
		this.upload_mode = upload_mode;
	}

}
