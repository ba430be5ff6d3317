/*
 * Holds one attachment row for display: link fields, file name, type, note and add time. toString
 * renders it as a single-quoted, object-literal-style string. Unlike the other beans, its fields
 * start as null.
 */
package com.meltano.eform.upload.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FcAttachView {
	private String refid;
	private Date addTime;
	private String filename;
	private String filetype;
	private String note;
	private String ref_ctrl_insid;
	private String ref_attache_id;
	private String ref_type;
	private String djbh;
	public String getRefid() {
		return refid;
	}

	public void setRefid(String refid) {
		this.refid = refid;
	}

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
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

	@Override
	public String toString() {
		// A new SimpleDateFormat is built on each call because that class is not thread-safe and
		// must not be shared.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A null addTime, filetype or note becomes an empty string.
		String date = addTime == null ? "" : sf.format(addTime);
		String type = filetype == null ? "" : filetype;
		String enc = "utf-8";
		StringBuffer sb = new StringBuffer();
		try {
			// refid is appended without encoding, so a null value prints as "null".
			sb.append("{refid:'").append(refid).append("',");
			sb.append("addTime:'").append(date).append("',");
			// URLEncoder writes spaces as "+", so they become "%20" here; for example "my
			// file.pdf" gives "my%20file.pdf". filename has no null guard, so a null filename
			// throws NullPointerException at trim().
			sb.append("filename:'").append(URLEncoder.encode(filename.trim(), enc).replaceAll("\\+", "%20")).append("',");
			// The type and note fields keep URLEncoder's "+" for spaces, unlike filename.
			sb.append("filetype:'").append(URLEncoder.encode(type, enc)).append("',");
			sb.append("note:'").append(URLEncoder.encode(note == null ? "" : note, enc)).append("',");
			// ref_attache_id is emitted under the key attachid.
			sb.append("attachid:'").append(ref_attache_id);
			sb.append("'}");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch does not run in
			// practice. If it did, the partly built text would be returned.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
