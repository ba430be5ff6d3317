/*
 * Reads or writes an image stored in a database column through imagefield1. The table, column and
 * up to two key name/value pairs come from request parameters and are copied into imagefield1
 * fields before the call. With key readimage, imagefield1 writes straight to the response as JPEG;
 * with writeimage, its text result is printed.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.ajax.imagefield1;
import com.meltano.eform.report.ext.GBTool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class imagefield extends HttpServlet {
	 
	
	 
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// 设置不取出cache中的内容
		res.setContentType("image/jpeg");
		// These headers stop caching, and Refresh asks the browser to reload the response every 10
		// seconds.
		res.setHeader("Pragma", "No-cache");
		res.setDateHeader("Expires", 0);
		res.setHeader("Cache-control", "no-cache");
		res.setHeader("Refresh", "10");
		String strKey; // 子类型
		// 统计表名
		String sSql = "";
		String sTablename = "";
		String sImgname = "";
		String sKeyname = "";
		String sKeyvalue = "";
		String sKeyname1 = "";
		String sKeyvalue1 = "";
		sTablename = req.getParameter("sTablename");
		sImgname = req.getParameter("sImgname");
		sKeyname = req.getParameter("sKeyname"); 
		sKeyvalue = req.getParameter("sKeyvalue");
		sKeyname1 = req.getParameter("sKeyname1"); 
		sKeyvalue1 = req.getParameter("sKeyvalue1");
		strKey = req.getParameter("key");
		try {
			imagefield1 wd=new imagefield1();
			wd.sTablename=sTablename; 
			wd.sImgname=sImgname; 
			wd.sKeyname=sKeyname; 
			wd.sKeyname1=sKeyname1; 
			wd.sKeyvalue=sKeyvalue; 
			wd.sKeyvalue1=sKeyvalue1; 
			// 读取文件流
			if (strKey.equals("readimage")) {
				 wd.readimage(req, res);		 
			} else {
				// The content type is switched from JPEG to text before getWriter, so the writer
				// uses the text encoding.
				res.setContentType(GBTool.resEncode);
				PrintWriter out = res.getWriter();
				// 上传文件
				if (strKey.equals("writeimage")) {
					// Any other key produces an empty text response.
					out.print(wd.writeimage(req));
				}
			}
 
		} catch (Exception e) { 
		}

	}
}
