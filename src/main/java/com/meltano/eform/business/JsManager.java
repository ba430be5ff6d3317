/*
 * Manages script files under the configured application root: it uploads files into a chosen
 * subdirectory, deletes a file or directory tree, and creates directories. Each public method
 * takes the target path from the request and checks it with resolveUnderRoot before touching the
 * disk. The outcome is reported as a small JSON-like string whose error field carries any
 * exception message.
 */
package com.meltano.eform.business;

import com.meltano.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Title: JsManager
 * </p>
 * <p>
 * Description:二次开发文件目录管理
 * </p>
 *
 */
public class JsManager {

	private final static Logger logger = Logger.getLogger(JsManager.class
			.getName());

	/**
	 * 添加二次开发文件
	 * 
	 * @param request
	 * @return
	 */
	public String addFile(HttpServletRequest request) {
		String root = ConfigManager.getInstance().getConfigValue("approot");
		String uploadPath = "/eformsys/fceformext/js/";// 文件存储路径
		logger.info("JSMANAGER:addFile");
		try {
			/** *****创建文件上传工具类 **** */
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setSizeThreshold(4096); // 设置缓冲区大小，这里是4kb
			factory.setRepository(new File(System.getProperty("java.io.tmpdir")));// 设置缓冲区目录,系统默认临时文件目录
			ServletFileUpload sf = new ServletFileUpload(factory);
			// 设置上传文件最大为400m
			sf.setSizeMax(400 * 1024 * 1024);

			// When the request declares no encoding, part headers, file names included, are
			// decoded as UTF-8.
			String charset = request.getCharacterEncoding();
			if (charset == null) {
				sf.setHeaderEncoding("utf-8");
			}
			List<FileItem> fileItems = sf.parseRequest(request);// 获得FileItem集合
			logger.info("fileItems.size:" + fileItems.size());
			/** *****读取上传路径**** */
			Iterator<FileItem> i = fileItems.iterator();
			while (i.hasNext()) {
				FileItem fi = i.next();
				if (fi.isFormField() && "uploadPath".equals(fi.getFieldName())) {
					File upPath = resolveUnderRoot(root, fi.getString());
					uploadPath = root + fi.getString() + "/";
					logger.info(uploadPath);
					if (!upPath.exists()) { // 路径不存在则创建
						upPath.mkdirs();
					}
				}
			}

			/** *****遍历集合 开始上传 **** */
			Iterator<FileItem> i1 = fileItems.iterator();
			while (i1.hasNext()) {
				FileItem fi = i1.next();
				if (!fi.isFormField()) {// 判断是否不是普通的表单字段(是):true,执行保存操作
					// Only the base name of the client's file name is kept, so C:\dir\a.js is
					// saved as a.js in uploadPath.
					String fileName = baseFileName(fi.getName());
					logger.info("fileName:" + fileName);
					fi.write(new File(uploadPath + fileName)); // 以指定文件名或者文件目录上传
				}
			}
			return "{message:'successfully',error:''}";

		} catch (Exception e) {
			return "{message:'',error:'" + e.getMessage() + "'}";
		}

	}

	/**
	 * 删除文件或者路径
	 * 
	 * @param request
	 * @return
	 */

	public String jsDelete(HttpServletRequest request) {
		try {
			String root = ConfigManager.getInstance().getConfigValue("approot");
			String uploadPath = request.getParameter("uploadPath");
			
			logger.info("JSMANAGER:jsDelete");
			logger.info("JSMANAGER:" + uploadPath);
			
			if(uploadPath == null || "".equals(uploadPath)){
				return "没有指明路径!";
			}
			// The path must resolve inside root and must not be root itself. A path outside root
			// throws, and the caller gets an error message instead of a deletion.
			if (resolveUnderRoot(root, uploadPath).equals(new File(String.valueOf(root)).getCanonicalFile())) {
				return "没有指明路径!"; // 不删除应用根目录本身
			}
			uploadPath = root + uploadPath;
			File file = new File(uploadPath);
			if (file.exists()) {
				delAllFile(uploadPath);
			}

			return "{message:'successfully',error:''}";

		} catch (Exception e) {
			return "{message:'',error:'" + e.getMessage() + "'}";
		}

	}

	/**
	 * 解析应用根目录下的路径，路径须位于根目录之内
	 */
	private File resolveUnderRoot(String root, String path) throws IOException {
		// Both paths are made canonical so that ".." and links are resolved before comparing. The
		// trailing separator stops a sibling with the same prefix: with base /srv/app, /srv/app2/x
		// fails because it does not start with /srv/app/.
		File base = new File(String.valueOf(root)).getCanonicalFile();
		File target = new File(String.valueOf(root) + path).getCanonicalFile();
		String prefix = base.getPath();
		if (!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("路径不在应用目录内: " + path);
		}
		return target;
	}

	/**
	 * 取上传文件名中的文件名部分(去掉客户端路径)
	 */
	private String baseFileName(String name) throws IOException {
		if (name == null) {
			throw new IOException("文件名为空");
		}
		// Cuts after the last slash or backslash, so names sent from either kind of client work.
		// Empty, "." and ".." are rejected.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String fileName = name.substring(pos + 1);
		if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
			throw new IOException("文件名无效: " + name);
		}
		return fileName;
	}

	/**
	 * 文件路径删除方法
	 * 
	 * @param delpath
	 * @return
	 */
	private boolean delAllFile(String delpath) {
		File file = new File(delpath);
		// Works depth-first: files are deleted as found, subdirectories recursively, and the
		// directory itself last, once it is empty. Always returns true, so failed deletes are not
		// reported.
		if (!file.isDirectory()) {
			file.delete();
		} else if (file.isDirectory()) {
			String[] filelist = file.list();
			for (int i = 0; i < filelist.length; i++) {
				File delfile = new File(delpath + File.separator + filelist[i]);
				if (!delfile.isDirectory()) {
					delfile.delete();
				} else if (delfile.isDirectory()) {
					delAllFile(delpath + File.separator + filelist[i]);
				}
			}
			file.delete();
			return true;
		}
		return true;
	}
	/**
	 * 创建文件目录
	 * 
	 * @param request
	 * @return
	 */
	public String jsMkDir(HttpServletRequest request){
		try {
			String root = ConfigManager.getInstance().getConfigValue("approot");
			String uploadPath = request.getParameter("uploadPath");
			
			logger.info("JSMANAGER:jsMkDir");
			logger.info("JSMANAGER:" + uploadPath);
			
			if(uploadPath == null || "".equals(uploadPath)){
				return "没有指明路径!";
			}
			// Called only for its check. The exception thrown for a path outside root skips
			// mkdirs.
			resolveUnderRoot(root, uploadPath);
			uploadPath = root + uploadPath;
			File file = new File(uploadPath);
			file.mkdirs();
			return "{message:'successfully',error:''}";

		} catch (Exception e) {
			return "{message:'',error:'" + e.getMessage() + "'}";
		}
	}

}
