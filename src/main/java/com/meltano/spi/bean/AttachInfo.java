/*
 * Holds one attachment: an id, raw content bytes, an extension string and a file name. The plain
 * getters and setters do no checks. The byte array is stored and returned as the same reference,
 * not copied.
 */
package com.meltano.spi.bean;

public class AttachInfo {
	
	private String attachid;
	
	private byte[] attachcontent;
	
	private String extend;
	
	private String filename;
	
	public AttachInfo () {
		
	}
	
	public String getAttachid() {
		return attachid;
	}
	
	public void setAttachid(String attachid) {
		this.attachid = attachid;
	}
	
	public byte[] getAttachcontent() {
		return attachcontent;
	}
	
	public void setAttachcontent(byte[] attachcontent) {
		this.attachcontent = attachcontent;
	}
	
	public String getExtend() {
		return extend;
	}
	
	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
