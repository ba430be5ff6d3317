/*
 * Plain mutable holder for one link between an attachment and a control instance, with no
 * behaviour beyond get and set. Every field starts as the empty string, so a getter gives null
 * only after a setter is passed null.
 */
package com.meltano.eform.upload.bean;

/**
 * 附件与控件的关系
 */
public class FcAttachRefBean {
	private String refid = "";
	private String ref_ctrl_insid = "";// 控件的实例唯一表示
	private String ref_attache_id = "";// 附件的唯一标示
	private String ref_type = "";// 附件的类型
	private String djbh = "";// 单据编号
	private String note = "";// 注释
	
	public String getRefid() {
		return refid;
	}
	public void setRefid(String refid) {
		this.refid = refid;
	}
	public String getRef_ctrl_insid() {
		return ref_ctrl_insid;
	}
	public void setRef_ctrl_insid(String ref_ctrl_insid) {
		this.ref_ctrl_insid = ref_ctrl_insid;
	}
	public String getRef_attache_id() {
		return ref_attache_id;
	}
	public void setRef_attache_id(String ref_attache_id) {
		this.ref_attache_id = ref_attache_id;
	}
	public String getRef_type() {
		return ref_type;
	}
	public void setRef_type(String ref_type) {
		this.ref_type = ref_type;
	}
	public String getDjbh() {
		return djbh;
	}
	public void setDjbh(String djbh) {
		this.djbh = djbh;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

}
