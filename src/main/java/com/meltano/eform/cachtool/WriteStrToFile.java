/*
 * Writes a held string to a file named by either a path string or a File object, replacing what
 * the file held before; when a File object was given it is used instead of the path. Content can
 * be swapped with setContent between writes, and deleteFile removes the same target.
 */
package com.meltano.eform.cachtool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;

public class WriteStrToFile {
	String strFileName = "";
	String strContent = "";
	File fileObj = null;
	
	public WriteStrToFile(String strFileName, String strContent) {
		this.strFileName = strFileName;
		this.strContent = strContent;
	}
	
	public WriteStrToFile(File fileObj, String strContent) {
		this.fileObj = fileObj;
		this.strContent = strContent;
	}
	
	public void setContent(String strContent) {
		this.strContent = strContent;
	}
	
	public boolean deleteFile() {
		// Resolves the target the same way writeFile does; false means only that the file did not
		// exist.
		File file = ((fileObj == null) ? new File(strFileName) : fileObj);
		if (!file.exists()) { return false; }
		file.delete();
		return true;
	}
	
	public boolean writeFile() {
		return writeFile("", null);	
	}
	
	public boolean writeFile(String strErrorMsg) {
		return writeFile(strErrorMsg, null);
	}
	
	public boolean writeFile( String strErrorMsg, String chName) {
		// A blank path with no File, or content that is empty after trimming, returns false
		// without touching the disk.
		if (((strFileName.trim().length() <= 0) && (fileObj == null)) || 
				(strContent.trim().length() <= 0)) { return false; }
		boolean bRet = false;
		BufferedWriter bw = null;
		OutputStreamWriter osw = null;
		File file = ((fileObj == null) ? new File(strFileName) : fileObj);
		try {
			// A null or empty charset name uses FileWriter's default encoding; otherwise the named
			// charset is used, and an unknown name lands in the catch and returns false.
			if ((chName == null) || (chName.length() <= 0)) {
				bw = new BufferedWriter(new FileWriter(file));
				bw.write(strContent);
				bw.flush();
			} else {
				FileOutputStream fos = new FileOutputStream(file);
				osw = new OutputStreamWriter(fos, chName);
				osw.write(strContent);
				osw.flush();
			}
			bRet = true;
		} catch (Exception e) {
			// A non-empty caller message replaces the exception text on standard error.
			if (strErrorMsg.length() <= 0) {
				System.err.println("WriteFile Failure: " + e.getMessage());
			} else {
				System.err.println(strErrorMsg);
			}
		} finally {
			try {
				if (bw != null) bw.close();
				if (osw != null) osw.close();
			} catch (Exception e) {	
			}
		}
		return bRet;
	}

}
