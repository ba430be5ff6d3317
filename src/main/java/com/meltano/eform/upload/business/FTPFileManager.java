/*
 * Stores attachments on a remote FTP server configured by file.upload.ftpmode.* keys, with each
 * app id in its own folder. One FTPClient is built per instance. Each operation connects, logs in,
 * switches to binary, works, then quits, so the operations on one instance must run one at a time.
 * Upload records the remote path through FcAttachDao; download and delete walk that path back.
 */
package com.meltano.eform.upload.business;

import com.meltano.config.ConfigManager;
import com.meltano.eform.upload.bean.FcAttachBean;
import com.meltano.eform.upload.dao.FcAttachDao;
import com.meltano.eform.util.StringTools;
import com.meltano.epp.util.AppIdThreadLocal;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * FTP远程存储管理，上传和下载
 */
public class FTPFileManager implements IFileManager {
	private static final Logger logger = Logger.getLogger(FTPFileManager.class);
	/**
	 * FTP Client
	 */
	private FTPClient ftpClient;
	/**
	 * remote host IP or remote host Domain Name
	 */
	private String remoteHost = ConfigManager.getInstance().getConfigValue("file.upload.ftpmode.remotehost");
	/**
	 * remote port
	 */
	private int remotePort = Integer.parseInt(ConfigManager.getInstance().getConfigValue("file.upload.ftpmode.remoteport"));
	/**
	 * no response retry count
	 */
	private int retryCount = Integer.parseInt(ConfigManager.getInstance().getConfigValue("file.upload.ftpmode.remoteretrycount"));
	/**
	 * remote account user
	 */
	private String userName = ConfigManager.getInstance().getConfigValue("file.upload.ftpmode.remoteuser");
	/**
	 * remote account password
	 */
	private String userPassword = ConfigManager.getInstance().getConfigValue("file.upload.ftpmode.remotepassword");

	/**
	 * The fields above are read when the instance is built, so a non-numeric port or retry count
	 * throws NumberFormatException here. FTP errors from client setup are only logged.
	 */
	public FTPFileManager() {
		try {
			ftpClient = new FTPClient();
			ftpClient.setRemoteHost(remoteHost);
			ftpClient.setRemotePort(remotePort);
			ftpClient.setRetryCount(retryCount);
			// Active mode makes the server open the data connection back to this host.
			ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
		} catch (FTPException ftpExp) {
			logger.error(ftpExp);
		} catch (IOException ioExp) {
			logger.error(ioExp);
		}
	}

	/**
	 * do upload
	 * 
	 * @see com.meltano.eform.upload.business.IFileManager#doUploadFile(com.meltano.eform.upload.bean.FcAttachBean,
	 *      java.io.InputStream)
	 */
	public String doUploadFile(FcAttachBean fcAttachBean, InputStream is) throws Exception {
		ftpClient.connect();
		ftpClient.login(userName, userPassword);
		// Binary mode sends the bytes unchanged.
		ftpClient.setType(FTPTransferType.BINARY);
		String fileName = fcAttachBean.getFilename();
		String extend = fcAttachBean.getExtend();
		String realName = fileName;
		if (!StringUtils.isBlank(extend)) {
			// The same base-name stripping as on disk, with the same need for a dot when extend is
			// not blank.
			realName = fileName.substring(0, fileName.lastIndexOf("."));
		}
		String crntTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		String persisName = StringTools.encodeBase64(realName) + "_" + crntTime + extend;
		String directory = getFileDirectory();
		// Each non-blank segment is made if missing and then entered with a relative chdir. Empty
		// segments from a leading or doubled "/" are skipped, so "/up/app_5" goes into up and then
		// app_5 below the login directory.
		String[] dirPaths = directory.split("/");
		for (int i = 0; i < dirPaths.length; i++) {
			if (!StringUtils.isBlank(dirPaths[i])) {
				if (!ftpClient.exists(dirPaths[i])) {
					ftpClient.mkdir(dirPaths[i]);
				}
				ftpClient.chdir(dirPaths[i]);
			}
		}
		// Download and delete split this string on "/" to walk back to the file.
		String filepos = directory + "/" + persisName;
		ftpClient.put(is, persisName);
		// The session ends before the database update, so the stored path is written only after a
		// successful put.
		ftpClient.quit();
		FcAttachDao fcAttachDao = new FcAttachDao();
		fcAttachDao.updateFilePosByPK(fcAttachBean.getAttachid(), filepos);
		return filepos;
	}

	/**
	 * do download
	 * 
	 * @see com.meltano.eform.upload.business.IFileManager#doDownloadFile(com.meltano.eform.upload.bean.FcAttachBean)
	 */
	public InputStream doDownloadFile(FcAttachBean fcAttachBean) throws Exception {
		ftpClient.connect();
		ftpClient.login(userName, userPassword);
		ftpClient.setType(FTPTransferType.BINARY);
		String filepos = fcAttachBean.getFilepos();
		// Every segment but the last is a directory to enter, with no mkdir. The last is the file
		// name; for example "/up/app_5/x_1.pdf" enters up and app_5, then gets x_1.pdf.
		String[] dirPaths = filepos.split("/");
		for (int i = 0; i < dirPaths.length - 1; i++) {
			if (!StringUtils.isBlank(dirPaths[i])) {
				ftpClient.chdir(dirPaths[i]);
			}
		}
		// The whole file is read into memory, so the returned stream is still readable after quit.
		byte[] fileContent = ftpClient.get(dirPaths[dirPaths.length - 1]);
		ftpClient.quit();
		return new ByteArrayInputStream(fileContent);
	}

	/**
	 * do delete 
	 * 
	 * @see com.meltano.eform.upload.business.IFileManager#doDeleteFile(com.meltano.eform.upload.bean.FcAttachBean)
	 */
	public void doDeleteFile(FcAttachBean fcAttachBean) throws Exception {
		ftpClient.connect();
		ftpClient.login(userName, userPassword);
		ftpClient.setType(FTPTransferType.BINARY);
		String filepos = fcAttachBean.getFilepos();
		String[] dirPaths = filepos.split("/");
		for (int i = 0; i < dirPaths.length - 1; i++) {
			if (!StringUtils.isBlank(dirPaths[i])) {
				ftpClient.chdir(dirPaths[i]);
			}
		}
		// A file that is already gone is skipped without error.
		if (ftpClient.exists(dirPaths[dirPaths.length - 1])) {
			ftpClient.delete(dirPaths[dirPaths.length - 1]);
		}
		ftpClient.quit();
	}

	
	/**
	 * 获取FTP服务器上存放附件的保存路径
	 * <br />路径取自配置项file.upload.root，保存路径采用ApplicationId隔离
	 * 
	 * @return
	 */
	private String getFileDirectory() {
		// No separator is added between file.upload.root and "app_", so the root value needs its
		// own trailing "/".
		String dirRoot = ConfigManager.getInstance().getConfigValue("file.upload.root");
		return dirRoot + "app_" + AppIdThreadLocal.get();
	}
}
