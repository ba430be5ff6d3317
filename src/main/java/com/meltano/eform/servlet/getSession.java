/*
 * Returns named session attributes to a parent page as a script. The key string is split on "&",
 * and each piece, minus its last character, is taken as an attribute name. The name=value pairs
 * are joined and escaped into a JavaScript string assigned to parent.fcpubvar.pubSession, and the
 * parent's frames are reloaded once the page loads.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.SqlParse;
import com.meltano.eform.util.StringTools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class getSession extends HttpServlet {

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		String strKey = SqlParse.getKey(req);
		String[] arr = null;
		String[] arr1 = null;
		String sName = "";
		String sRet = "";
		arr = StringTools.split(strKey, "&");
		// getSession(true) creates a session when none exists, so the lookups below never see a
		// null session.
		HttpSession session = req.getSession(true);
		
 
		for (int jjj = 0; jjj < arr.length; jjj++) {
			// Drops each piece's last character, e.g. "user=" gives "user"; a piece without that
			// trailing character loses a real one.
			sName = arr[jjj].substring(0, arr[jjj].length() - 1);
			arr1 = StringTools.split(arr[jjj], "=");
			String strsR="";
			if( session.getAttribute(sName)!=null)
				strsR=session.getAttribute(sName).toString();
			// A missing attribute gives an empty value, e.g. "user=&dept=" with only user set
			// yields "user=alice&dept=&".
			sRet += sName + "=" + strsR+ "&";
		}
		if (!sRet.equals("")) {
			// Removes the trailing "&".
			sRet = sRet.substring(0, sRet.length() - 1);
		}
		// The backslash is escaped first so that the escapes added after it are not doubled; "<"
		// becomes \x3c so that a value cannot end the script tag early.
		sRet = sRet.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c")
				.replace("\r", "\\r").replace("\n", "\\n");
		 
		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		// The second script runs on window load and reloads the pubdata and topic frames, but only
		// when parent.topic exists.
		out.print("<script>parent.fcpubvar.pubSession=\"" + sRet
				+ "\";</script><script for=\"window\" event=\"onload()\">"
				+"  if(typeof parent.topic != \"undefined\" ){parent.pubdata.location.replace(parent.fcpubvar.pubdatasrc);"
				+"parent.topic.location.replace(parent.fcpubvar.topicsrc);} </script>" );

	}
}
