/*
 * Scans script and style files under chosen subdirectories and compares each file's modification
 * time with the record kept in js_version.dat. On Windows, it runs an external compressor on
 * changed files. Each file's ID, path and time go to cachJsFileContent and are written back to
 * js_version.dat as id:seconds entries joined by "|". The scan fills the static fileList and reads
 * the static strRootPath, both shared by all callers, so refreshDiskJsFileTime must set the root
 * before scanning.
 */
package com.meltano.eform.cachtool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <P>Title:CreatJsFileVerInfo</P>
 * <P>Description:生成JS文件版本信息，并可调用外部程序压缩JS文件</P>
 *
 */
public class CreatJsFileVerInfo {
	static private List<JsFileTime> fileList = new ArrayList<JsFileTime>();
	static private String strRootPath = "";
	
	/**
	 * 产生js文件版本信息
	 * @param strRootPath        HTML页面根目录
	 * @param strProcessProg     JS压缩程序命令文件
	 * @param strSubPaths        搜索的子文件目录（多个目录之间用|分割）
	 * @param bForceCss          是否每次强制修改css文件时间
	 * @return
	 */
	public static int refreshDiskJsFileTime(String strRootPath, String strProcessProg, String strSubPaths, boolean bForceCss)
	{
		// Cleared on entry and again after writing, so the list holds only the current scan.
		fileList.clear();
		if( !strRootPath.endsWith(File.separator) )
		{
			strRootPath = strRootPath + File.separator;
		}
		// Must be set before listJsFile runs, because GetFileIdAsName strips this prefix to build
		// each ID.
		CreatJsFileVerInfo.strRootPath = strRootPath;
		if( strSubPaths == null ) strSubPaths = "";
		else  strSubPaths = strSubPaths.trim();
		
		//取出所有子目录路径并列出所有的根JS文件
		int iRetCount = 0;
		Object[] subFileList = HelpTool.strSplit(strSubPaths, "|");
		for(int i = 0; i < subFileList.length; i++)
		{
			//获取子目录名
			String strTempPath = strRootPath + subFileList[i].toString();
			iRetCount += listJsFile(strTempPath, bForceCss);
		}
		
		//读出原来记录的版本信息文件
		String strOldJsTime = "";
		boolean bEscWsFileExist = false;
		if( strProcessProg == null ) strProcessProg = "";
		if( strProcessProg.length() > 0 )
		{
			File fEscWsFile = new File(strProcessProg);
			bEscWsFileExist = fEscWsFile.exists();
			fEscWsFile = null;
		}
		
		//获取最新文件时间
		StringBuffer strFileContent = new StringBuffer();
		File fw = new File(strRootPath + "js_version.dat");
		if( fw.exists() )
		{
			strOldJsTime = ReadStrFromFile.ReadTextFileCont(fw, "UTF-8");
		}
		Object[] oldFileVerList = HelpTool.strSplit(strOldJsTime, "|");
		
		boolean bWindowsSys = System.getProperty("os.name", "").toLowerCase().indexOf("windows") >= 0;
		
		//对比新旧时间
		for(int i = 0; i < fileList.size(); i++ )
		{
			JsFileTime jsftObj = fileList.get(i);
			long iLastModifyTime = GetLastMofifyTime(oldFileVerList, jsftObj.strFileId);
			// A file missing from the old record reads as 0, so it counts as changed and is
			// compressed when the Windows and compressor conditions hold.
			if( bWindowsSys  && bEscWsFileExist  && iLastModifyTime != jsftObj.lastMofifyTime)
			{
				// The file is given as both input and output, so it is compressed in place. Only
				// IDs starting with control or string are compressed. Output is drained on
				// separate threads before waitFor, and the time after compression is what gets
				// recorded.
				String strCommand = strProcessProg + " " + jsftObj.strFileName + " " + jsftObj.strFileName;
				try
				{
					if( !jsftObj.strFileId.startsWith("nopress") && (jsftObj.strFileId.startsWith("control") || jsftObj.strFileId.startsWith("string")) )
					{
						Process proc = Runtime.getRuntime().exec(strCommand);
						ProcessStreamReader.GetPorcOutputStream(proc);
						proc.waitFor();
						File fileObj = new File(jsftObj.strFileName);
						jsftObj.lastMofifyTime = fileObj.lastModified() / 1000;
						System.out.println(jsftObj.strFileId + " Compress suceed!");
					}
				}
				catch(Exception e)
				{
					System.err.println("Compress JsFile Failure: " + jsftObj.strFileId);
				}
			}
			
			String strTemp = jsftObj.strFileId + ":" + String.valueOf(jsftObj.lastMofifyTime);
			cachJsFileContent.setJsFileInfo(jsftObj.strFileId,jsftObj.strFileName,jsftObj.lastMofifyTime);//记录文件路径参数
			if( i > 0 ) strTemp = "|" + strTemp;
			strFileContent.append(strTemp);
		}
		
		WriteStrToFile wtFile = new WriteStrToFile(fw, strFileContent.toString());
		boolean bRet = wtFile.writeFile("Create JsFileTime CashFile Failure!", "UTF-8");
		// Reports the number of files written, or 0 when js_version.dat cannot be written.
		iRetCount = (bRet) ? fileList.size() : 0;
		fileList.clear();
		if( iRetCount > 0 )  System.out.println("Create JsFileTime CashFile Succeed: " + String.valueOf(iRetCount));
		
		return iRetCount;
	}
	
	/**
	 * 根据文件ID获取最后修改时间
	 * @param fileVerList
	 * @param strFileId
	 * @return
	 */
	public static long GetLastMofifyTime(Object[] fileVerList, String strFileId)
	{
		long iRetValue = 0;
		
		for(int i = 0;i < fileVerList.length; i++)
		{
			String strTemp = fileVerList[i].toString();
			// Splits at the last colon, so "a.1548:1700" gives ID a.1548 and value 1700. Entries
			// with no colon or a leading colon are skipped, and an unknown ID gives 0.
			int iDotPos = strTemp.lastIndexOf(':');
			if( iDotPos <= 0 ) continue;
			String strValue = strTemp.substring(iDotPos + 1);
			strTemp = strTemp.substring(0, iDotPos);
			if( strTemp.equals(strFileId) )
			{
				iRetValue = HelpTool.getLongValue(strValue,0);
				return iRetValue;
			}
		}
		
		return iRetValue;
	}
	
	/**
	 * 根据 文件URL 取出文件名 并 连接 "." + 文件URL通过算法计算得出的数值
	 * @param strFileUrl
	 * @return
	 */
	private static String GetFileIdAsName(String strFileUrl)
	{
		// The ID is the file name without extension, a dot, the relative path's length, then its
		// character sum modulo 100. Example: root /web/ and file /web/js/control/a.js give
		// js/control/a.js, length 15 and sum 1448, so the ID is a.1548.
		int iPos = strFileUrl.lastIndexOf(File.separator);
		String strRet = strFileUrl;
		if( iPos >= 0) strRet = strRet.substring(iPos + 1);
		iPos = strRet.lastIndexOf(".");
		if( iPos > 0 ) strRet = strRet.substring(0, iPos);
		
		//获取Url信息参数
		strFileUrl = strFileUrl.substring(strRootPath.length());
		// Separators become "/" so the same file gets the same ID on any platform.
		strFileUrl = strFileUrl.replace(File.separatorChar, '/');
		
		long iCharValue = 0;
		for(iPos = 0; iPos < strFileUrl.length(); iPos++)
		{
			iCharValue += strFileUrl.charAt(iPos);
		}
		iCharValue = iCharValue % 100;
		
		strRet += "." + String.valueOf(strFileUrl.length()) + String.valueOf(iCharValue);
		
		return strRet;
	}
	
	/**
	 * 获取文件目录下所有文件及其信息
	 * @param strPath
	 * @param bForceCss
	 * @return
	 */
	private static int listJsFile(String strPath, boolean bForceCss) // 指定文件目录名为 path
	{
		File fileObj;
		fileObj = new File(strPath);
		// A missing path counts 0, and so does a plain file, since only directory contents are
		// listed.
		if (!fileObj.exists()) // 如果目录或文件不存在，则返回0
		{
			return 0;
		}

		long dwNowTime = System.currentTimeMillis();
		int iRetCount = 0;
		if (fileObj.isDirectory()) 
		{
			File[] files = fileObj.listFiles();               // 得到当前目录的目录结构数组或文
			for (int i = 0; i < files.length; i++) 
			{
				//读取文件基本信息
				fileObj = files[i];
				if (fileObj.isDirectory()) 
				{
					iRetCount += listJsFile(fileObj.getAbsolutePath(), bForceCss);           // 递归调用
					continue;
				}
				
				String strFileName = fileObj.getName().toLowerCase();
		    	// Only .js, .css and .vbs files are recorded, matched without regard to case.
		    	if (!strFileName.endsWith(".js") && !strFileName.endsWith(".css") && !strFileName.endsWith(".vbs")) continue;
		    	if( bForceCss )
		    	{
			    	// Stamps every css file with the scan's start time, so each forced refresh
			    	// records a new time for them.
			    	if( strFileName.endsWith(".css") ) fileObj.setLastModified(dwNowTime);
		    	}
				
		    	//得到文件ID和文件时间
		    	String strFileId = fileObj.getAbsolutePath();
		    	if( strFileId.length() <= 0 ) continue;
		    	JsFileTime jsftObj = new JsFileTime();
		    	jsftObj.strFileId = GetFileIdAsName(strFileId);
		    	// Stored in seconds, the unit used in js_version.dat.
		    	jsftObj.lastMofifyTime = fileObj.lastModified() / 1000;//获得文件最后一次修改的时间/1000，去掉了毫秒，只精确到秒
		    	jsftObj.length = fileObj.length();//获得文件大小/字节
		    	jsftObj.strFileName = fileObj.getAbsolutePath();
		    	
		    	//加入文件列表
		    	fileList.add(jsftObj);
		    	iRetCount ++;
			}
		}
		
		return iRetCount;
	}
}
