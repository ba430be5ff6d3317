/*
 * Moves one binary image between a database column and either the HTTP response or a server file.
 * The caller sets the public table, column and key fields before calling either method. readimage
 * selects the column for one key and writes its bytes to the response. writeimage reads the file
 * named by the directory and file-name fields, stores its bytes in the column for that key, then
 * deletes the file.
 */
package com.meltano.eform.ajax;

import com.meltano.eform.util.Escape;
import com.meltano.eform.util.PathTool;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class imagefield1 {

	public String sTablename="";		//读取表名称
	public String sImgname="";   		// 读取字段名称
	public String sKeyname="";  		// 拼sql副句节的第一个条件
	public String sKeyvalue="";  		// 拼sql副句节的第一个条件
	public String sKeyname1="";			// 图像文件所在目录
	public String sKeyvalue1="";		// 图像文件名
	private static final Logger logger = Logger.getLogger(imagefield1.class.getName());   

	//从数据库读取图像字段并输出到响应
	public String readimage(HttpServletRequest req, HttpServletResponse res)
	{
		PreparedDBUtil dbUtil = new PreparedDBUtil();  
		req.getParameter("moudleId");
		try{
			// Table, column and key names are joined into the SQL text; only the key value is
			// bound as a parameter.
			String sSql = "select "+ sImgname +" from "+ sTablename +" where " + sKeyname + "=?";
			logger.info(sSql);
			dbUtil.preparedSelect(sSql);
			dbUtil.setString(1, sKeyvalue);
			dbUtil.executePrepared();
			// With no matching row, "" is returned and the response is left untouched; if several
			// rows match, only row 0 is written.
			if(dbUtil==null||dbUtil.size()<=0) return "";
			byte[] buf = null;
			buf = dbUtil.getByteArray(0,sImgname);
			if (buf != null)
			{
				OutputStream outputStream = res.getOutputStream();
				// A failed write is ignored, and flush is still attempted.
				try
				{
					outputStream.write(buf);
				}catch(Exception e){}
				outputStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	//将指定目录下的图像文件写入数据库字段，写入后删除该文件
	public String writeimage(HttpServletRequest req)
	{
		PreparedDBUtil preDbUtil = new PreparedDBUtil();  
		String sRet = "";
		// The directory comes from sKeyname1 and the file name from sKeyvalue1, and both are
		// unescaped first; no separator is inserted between the two parts.
		String ifile = PathTool.ToPhyPath(req, Escape.unescape(sKeyname1)) + Escape.unescape(sKeyvalue1);
		
		FileInputStream iStream=null;
		try
		{
			String sSql = "Update "+sTablename+" set "+sImgname+"=? where " + sKeyname + "=?";
			logger.info(sSql);
			preDbUtil.preparedUpdate(sSql);
			logger.info(ifile);
			File oFile = new File(ifile);
			// The file length is cast to int and passed as the stream length for the bound
			// parameter.
			int iLen = (int) oFile.length();
			iStream = new FileInputStream(oFile);
			preDbUtil.setBinaryStream(1, iStream, iLen);
			preDbUtil.setString(2, sKeyvalue);
			preDbUtil.executePrepared();
			iStream.close();
			// The file is deleted only after the update has run; if any step throws, the file
			// stays on disk.
			oFile.delete();
		} catch (Exception e) {
			try
			{
				// iStream is still null if the failure came before the file was opened; the
				// resulting exception is swallowed.
				iStream.close();
			}catch(Exception e2){}
			// The exception message becomes the return value, so an empty string means the update
			// completed.
			sRet = e.getMessage();
			logger.info(e.getMessage());
		}
		return sRet;
	}
	

}
