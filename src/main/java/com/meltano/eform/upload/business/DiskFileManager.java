/*
 * Saves attachments as files under a configured root directory and records each path through
 * FcAttachDao. Upload builds the directory from config plus the bean's relativePath, writes the
 * stream to a new file named from the Base64 of the base name, a millisecond timestamp and the
 * extension, then stores that path. Download and delete act on the bean's filepos.
 */
package com.meltano.eform.upload.business;

import com.meltano.config.ConfigException;
import com.meltano.config.ConfigManager;
import com.meltano.eform.upload.bean.FcAttachBean;
import com.meltano.eform.upload.dao.FcAttachDao;
import com.meltano.eform.util.StringTools;
import com.meltano.epp.util.AppIdThreadLocal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DiskFileManager implements IFileManager {
	private static final Logger logger = Logger.getLogger(DiskFileManager.class);
	
	public String doUploadFile(FcAttachBean fcAttachBean, InputStream is) throws Exception {
		String fileName=fcAttachBean.getFilename();
		String extend=fcAttachBean.getExtend();
		String realName = fileName;
		// For example, filename "report.pdf" with extend ".pdf" leaves realName "report". A blank
		// extend keeps the whole name.
		if(!StringUtils.isBlank(extend)){
			realName = fileName.substring(0,fileName.lastIndexOf("."));
		}
		String dirPath=getFileDirectory(fcAttachBean.getRelativePath());
		// A 17-digit stamp down to milliseconds. It keeps repeat uploads of the same name in
		// separate files, unless two land in the same millisecond.
		String crntTime=new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		String trsFileName=StringTools.encodeBase64(realName)+"_"+crntTime+extend;
		String filePos=dirPath+trsFileName;
		// mkdirs creates every missing parent directory of the target.
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File f=new File(filePos);
		// Either branch is followed by FileOutputStream, which creates or truncates the file, so
		// an existing file is replaced.
		if(f.exists()){
			f.delete();
		}else{
			f.createNewFile();
		}
		FileOutputStream fos=new FileOutputStream(f);
		BufferedOutputStream bos=new BufferedOutputStream(fos);
		int c=0;
		byte[] buffer = new byte[1024];
		
		// Copies in 1 KB chunks until read returns -1. The input stream is not closed here and
		// stays the caller's to close.
		while ((c=is.read(buffer))!=-1) {  
	        bos.write(buffer, 0, c);  
	    }  
		
		bos.flush();
		// Closing the buffered stream also closes fos, so the second close has no further effect.
		bos.close();
		fos.close();
		FcAttachDao fcAttachDao = new FcAttachDao();
		// The path goes to the database only after the file is fully written, and the same
		// absolute path is returned.
		fcAttachDao.updateFilePosByPK(fcAttachBean.getAttachid(), filePos);
		return filePos;
	}

	public void doDeleteFile(FcAttachBean fcAttachBean) throws Exception {
		// A missing file is ignored, and the result of delete is not checked.
		String filepos = fcAttachBean.getFilepos();
		File file = new File(filepos);
		if(file.exists()){
			file.delete();
		}
		
	}

	public InputStream doDownloadFile(FcAttachBean fcAttachBean)
			throws Exception {
		String filepos=fcAttachBean.getFilepos();
		File file=new File(filepos);
		// Throws FileNotFoundException when filepos names no existing file.
		return new FileInputStream(file);
	}
	
	
	/**
	 * 生成文件保存路径
	 * 
	 * @param relativelyPath
	 *            相对路径
	 * @return
	 */
	private String getFileDirectory(String relativelyPath) {
		ConfigManager configManager = ConfigManager.getInstance();
		String directory = "";
		String validPath = relativelyPath;
		// A null relative path counts as empty, so the file lands directly in the root directory.
		if (validPath == null) {
			validPath = "";
		} else {
			validPath = validPath.trim();
		}
		try {
			// By default the root is approot + file.upload.root + "app_" + the current thread's
			// app id. With no separator added, file.upload.root needs its own trailing slash. When
			// isuserdefined is true, user.defined.root is used instead.
			if (!configManager.getConfigBooleanValue("isuserdefined")) {
				String appRoot = configManager.getConfigValue("approot");
				String dirRoot = configManager.getConfigValue("file.upload.root");
				directory = appRoot + dirRoot + "app_" + AppIdThreadLocal.get();
			} else {
				directory = configManager.getConfigValue("user.defined.root");
			}
		} catch (ConfigException e) {
			// On a config error directory stays "", and the paths below start at "/".
			e.printStackTrace();
		}
		String basePath = (directory + File.separator).replaceAll("\\\\+/+|\\\\+|/+", "/").replaceAll("/+", "/");
		String filePath = (directory + File.separator + validPath + File.separator).replaceAll("\\\\+/+|\\\\+|/+", "/").replaceAll("/+", "/");
		// Canonical paths resolve "..", so a relativePath such as "../../x" that leaves the root
		// is rejected.
		if (!isInsideDirectory(new File(basePath), new File(filePath))) {
			throw new IllegalArgumentException("Invalid relative path: " + relativelyPath);
		}
		return filePath;
	}

	private static boolean isInsideDirectory(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator stops "/up/app_1" from matching a target such as
			// "/up/app_10".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so the caller throws.
			return false;
		}
	}

}
