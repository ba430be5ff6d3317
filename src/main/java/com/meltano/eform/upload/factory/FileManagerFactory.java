/*
 * Chooses an IFileManager implementation from an upload mode string: "2" gives a disk manager, "3"
 * an FTP manager, and any other value a database manager. The no-argument method always reads the
 * mode from the "file.upload.mode" configuration key. The one-argument method uses the caller's
 * mode and reads that key only when the argument is blank. Each call builds a new manager
 * instance.
 */
package com.meltano.eform.upload.factory;

import com.meltano.config.ConfigManager;
import com.meltano.eform.upload.business.DBFileManager;
import com.meltano.eform.upload.business.DiskFileManager;
import com.meltano.eform.upload.business.FTPFileManager;
import com.meltano.eform.upload.business.IFileManager;

import org.apache.commons.lang.StringUtils;

public class FileManagerFactory {

	/** 数据库文件上传模式 */
	private static final String DB_FILE_UPLOAD_MODE = "1";
	/** 磁盘文件上传模式 */
	private static final String DISC_FILE_UPLOAD_MODE = "2";
	/** FTP文件上传模式 */
	private static final String FTP_FILE_UPLOAD_MODE = "3";
	
	/**
	 * <b>描述:获取文件管理对象 </b>
	 * @return
	 */
	public static IFileManager getFileManager() {
		IFileManager fileManager = null;
		// 获取文件上传模式  
		String fileUploadMode = ConfigManager.getInstance().getConfigValue("file.upload.mode");
		if(DISC_FILE_UPLOAD_MODE.equals(fileUploadMode)) {
			fileManager = new DiskFileManager();
		} else if(FTP_FILE_UPLOAD_MODE.equals(fileUploadMode)) {
			fileManager = new FTPFileManager();
		} else {
			// Any other value lands here, including "1", an unrecognised code and a null from a
			// missing configuration key, so the database manager is the default.
			fileManager = new DBFileManager();
		}
		return fileManager;
	}
	
	/**
	 * <b>描述:获取文件管理对象 </b>
	 * @param fileUploadMode 文件上传模式
	 * @return
	 */
	public static IFileManager getFileManager(String fileUploadMode) {
		IFileManager fileManager = null;
		// 未指定时从配置获取文件上传模式  
		if(StringUtils.isBlank(fileUploadMode)) {
			fileUploadMode = ConfigManager.getInstance().getConfigValue("file.upload.mode");
		}
		if(StringUtils.isBlank(fileUploadMode)) {
			// A mode that is still blank becomes "1", which the final else maps to the database
			// manager.
			fileUploadMode = DB_FILE_UPLOAD_MODE;
		}
		if(DISC_FILE_UPLOAD_MODE.equals(fileUploadMode)) {
			fileManager = new DiskFileManager();
		} else if(FTP_FILE_UPLOAD_MODE.equals(fileUploadMode)) {
			fileManager = new FTPFileManager();
		} else {
			fileManager = new DBFileManager();
		}
		return fileManager;
	}
}
