/*
 * Serves document requests through uploaddoc1. The table name, two key values and a sub-path taken
 * from request parameters are copied into uploaddoc1 fields. Then key readimage prints that
 * object's readimage result, and key getTreeXml prints tree XML built with the connectstring
 * parameter.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.ajax.uploaddoc1;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.Escape;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class uploaddoc extends HttpServlet {
 
	
	 
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		 
		// 统计表名
		String sSql = "";
		String sTablename = "";
		String sImgname = "";
		String sKeyname = "";
		String sKeyvalue = "";
		String sKeyname1 = "";
		String sKeyvalue1 = "";
		String subPath="";
		sTablename = req.getParameter("sTablename"); 
		sKeyvalue = req.getParameter("sKeyvalue");
		sKeyvalue1 = req.getParameter("sKeyvalue1");
		subPath = req.getParameter("subPath");
		// subPath arrives escaped and is unescaped before use.
		subPath=Escape.unescape(subPath);
		String strKey = req.getParameter("key");
 
		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		String strConn = "";
		try {
			uploaddoc1 wd=new uploaddoc1();
			wd.sTablename=sTablename; 
			wd.sKeyvalue=sKeyvalue; 
			wd.sKeyvalue1=sKeyvalue1; 
			wd.subPath=subPath;
			// The two keys are tested separately; any other key gives an empty response.
			if (strKey.equals("readimage")) {
				out.print(wd.readimage(req, res));
			}
			if (strKey.equals("getTreeXml")) {
				strConn = req.getParameter("connectstring");
				out.print(wd.getTreeXml(strConn));
			}

		} catch (Exception e) { 
		}
		
	 
	}
}
