/*
 * Four plain properties with no logic. The body array is stored and returned as the same
 * reference, not a copy. filesize is a separate String, not computed from filebody, so the two
 * agree only if the caller keeps them in step.
 */
package com.meltano.spi.bean;

/**
 * 公文正文（td_octl_gwcs_file 的一行）：文件类型、文件内容、文件名、文件大小
 */
public class OctlGwcsFileInfo {
	private String filetype;
	private byte[] filebody;
	private String filename;
	private String filesize;

	public String getFiletype() {
		return filetype;
	}
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
	public byte[] getFilebody() {
		return filebody;
	}
	public void setFilebody(byte[] filebody) {
		this.filebody = filebody;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFilesize() {
		return filesize;
	}
	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
}
