/*
 * Serves text file contents by id over HTTP and keeps them in a static map so repeated requests
 * can skip the disk. setJsFileInfo registers an id with its path and modification time,
 * getJsFileCont reads lazily and may cache, and RefreshJsFileInfo empties entries left idle too
 * long. One static lock guards the map and every entry. init must run first so strRootPath holds
 * the web root before any rescan; it also starts one ProcessRefreshJsInfo thread shared by all
 * instances, which destroy ends.
 */
package com.meltano.eform.cachtool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class cachJsFileContent extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final boolean bCachJsFileInMem = true; //true：js文件内容缓存内存中; false：不缓存内存
	private static final long dwFileContOverTime = 7200000L; //文件内容没有再次读取时，多长时间后移除内存，单位毫秒，默认两小时
	private static final long dwCachMemSill = 10000000L; //当内存空余空间大于此门坎时, 才缓存, 其单位为B，默认约10M
	/**
	 * Keyed by file id; entries are added by setJsFileInfo and never removed, only emptied.
	 */
	private static Map<String, jsFileInfo> jsFileContMap = new HashMap<String, jsFileInfo>();
	private static Lock __concurLock = new ReentrantLock();
	private static String strRootPath = "";
	private static String strSubPaths = "eformsys|iWebOffice2006|ccapp|cachloader|FusionCharts|sysmanager";
	private static ProcessRefreshJsInfo thrdObj = null;

	/**
	 * Initialization of the servlet. <br>
	 * @throws ServletException if an error occure
	 */
	public void init() throws ServletException {
		strRootPath = getServletContext().getRealPath("/");
		CreatJsFileVerInfo.refreshDiskJsFileTime(strRootPath, null, strSubPaths, false);
		// The thread field is static, so a later init reuses the running thread instead of
		// starting another.
		if (thrdObj == null) { 
			thrdObj = new ProcessRefreshJsInfo();
			thrdObj.start();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (thrdObj != null) {
			thrdObj.end();
			thrdObj = null;
		}
	}
	
	//刷新磁盘js文件时间，并清除超两小时未读的内存内容
	public static void RefreshJsFileInfo() {
		__concurLock.lock();
		try {
			CreatJsFileVerInfo.refreshDiskJsFileTime(strRootPath, null, strSubPaths, false);
			long curTime = System.currentTimeMillis();
			// Loops over a snapshot of the values; an entry is emptied only if it holds content
			// and has gone unread past the timeout, and bRead is reset so the next request rereads
			// it.
			Object[] jsFileObj = jsFileContMap.values().toArray();
			for (int i = 0; i < jsFileObj.length; i++) {
				jsFileInfo fileObj = (jsFileInfo) jsFileObj[i]; 
				if ((fileObj.strContent.length() > 0) && 
						((curTime - fileObj.lastReadopTime) > dwFileContOverTime)) {
					fileObj.strContent = "";
					fileObj.bRead = false;
				}
			}
		} finally {
			__concurLock.unlock();
			System.gc();
		}
	}
	
	//给指定文件设置路径和修改时间, 如果文件有变化或长时间未读取, 则清空缓存内容
	public static void setJsFileInfo(String strFileId, 
			String strFilePath, long lastMofifyTime) {
		__concurLock.lock();
		try {
			jsFileInfo fileInfoObj = jsFileContMap.get(strFileId);
			if (fileInfoObj == null) {
				fileInfoObj = new jsFileInfo();
				fileInfoObj.strFileId = strFileId;
				jsFileContMap.put(strFileId, fileInfoObj);
			}
			// A changed modification time or path drops the cached content and its charset,
			// forcing a fresh read.
			if ((fileInfoObj.lastMofifyTime != lastMofifyTime) || 
					(!fileInfoObj.strFilePath.equals(strFilePath))) {
				fileInfoObj.strFilePath = strFilePath;
				fileInfoObj.bRead = false;
				fileInfoObj.strContent = "";
				fileInfoObj.strChName = "";
				fileInfoObj.lastMofifyTime = lastMofifyTime;
			}
			
			// A new entry has lastReadopTime 0, so this always fires for it; zeroing
			// lastMofifyTime makes the next registration with a real time count as a change and
			// reset the charset too.
			if ((System.currentTimeMillis() - fileInfoObj.lastReadopTime) >= dwFileContOverTime) {
				fileInfoObj.strContent = "";
				fileInfoObj.bRead = false;
				fileInfoObj.lastMofifyTime = 0; 
			}
			
		} finally {
			__concurLock.unlock();
		}
	}
	
	public static String getJsFileCont(String strFileId, String chName) {
		String strRet = "";
		__concurLock.lock();
		try {
			jsFileInfo fileInfoObj = jsFileContMap.get(strFileId);
			if (fileInfoObj != null) {
				strRet = fileInfoObj.strContent;
				// Reads from disk when nothing was read yet or the requested charset differs from
				// the last one used; chName must not be null.
				if (((strRet.length() <= 0) && (fileInfoObj.bRead == false)) || 
						(!chName.equalsIgnoreCase(fileInfoObj.strChName))) {
					strRet = ReadStrFromFile.ReadTextFileCont(fileInfoObj.strFilePath, chName);
					Runtime rt = Runtime.getRuntime();
					long dwCanuse = rt.maxMemory() - rt.totalMemory();
					// Caches only if heap headroom minus two bytes per char stays above the
					// threshold: with maxMemory 536,870,912 and totalMemory 524,288,000, a
					// 1,000,000-char file leaves 10,582,912 and is cached, a 2,000,000-char file
					// leaves 8,582,912 and is not.
					if ((dwCanuse - 2*strRet.length()) > dwCachMemSill) {
						fileInfoObj.strContent = strRet;
						fileInfoObj.bRead = true;
					}
					// The charset is recorded even when nothing was cached, so an uncached file is
					// reread on every request.
					fileInfoObj.strChName = chName;
				}
				// An unknown id returns an empty string and creates no entry.
				fileInfoObj.lastReadopTime = System.currentTimeMillis();
			}
		} finally {
			__concurLock.unlock();
		}
		return strRet;
	}
	
	public static long showJsFileCont() {	
		long iRetCount = 0;
		__concurLock.lock();
		try {
			System.out.println("==========================");
			Object[] keys = jsFileContMap.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				iRetCount++;
				String strFileId = keys[i].toString();
				jsFileInfo fileInfoObj = jsFileContMap.get(strFileId);
				System.out.println(strFileId + "[" + fileInfoObj.bRead + "]: " + fileInfoObj.strContent.length());
			}
			System.out.println("==========================");
		} finally {
			__concurLock.unlock();
		}
		return iRetCount;
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		String strFileId = request.getParameter("fileid");
		String strChName = request.getParameter("chName");
		if (strChName == null) { strChName = ""; }
		String strFileCont = "";
		
		// A chName of refresh runs a disk rescan instead of serving a file; forCss equal to true
		// in any letter case is passed on as the force flag.
		if (strChName.equalsIgnoreCase("refresh")) { // 刷新磁盘js文件时间
			String strForCss = request.getParameter("forCss"); 
			if (strForCss == null) { strForCss = ""; }
			boolean bForceCss = strForCss.toLowerCase().equals("true");
			long iRetCount = CreatJsFileVerInfo.refreshDiskJsFileTime(strRootPath, null, strSubPaths, bForceCss);
			strFileCont = "Refresh server path: " + strRootPath + "<br/>";
			strFileCont += "Parameter forCss Value: " + bForceCss + "<br/>";
			strFileCont += "Refresh file Count: " + String.valueOf(iRetCount);
		} else {
			if ((strFileId != null) && (strFileId.length() > 0)) {
				strFileCont = getJsFileCont(strFileId, strChName);
				if (strFileCont.length() <= 0) {
					System.out.println("WARNNING: cachJsFileContent get file " + strFileId + " empty!");
				}
			}
			// The client's Charset header picks the response encoding, GBK when absent; the
			// refresh report sets no content type.
			String strPageChName = request.getHeader("Charset");
			if ((strPageChName == null) || (strPageChName.length() <= 0)) {
				strPageChName = "GBK";
			}
			response.setContentType("text/html;charset=" + strPageChName);
		}
		PrintWriter out = response.getWriter();
		out.print(strFileCont);
		out.flush();
		out.close();
	}

}
