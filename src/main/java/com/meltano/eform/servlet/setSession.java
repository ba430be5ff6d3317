/*
 * Stores request values in the HTTP session. The key string from SqlParse.getKey is split on "&",
 * and then each piece is split on "=" into a name and a value. The value is set as a session
 * attribute under that name, and the response body is empty.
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

import org.apache.log4j.Logger;

public class setSession extends HttpServlet {

	private static final Logger logger = Logger.getLogger(setSession.class.getName());

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		String strKey = SqlParse.getKey(req);
		logger.info("sessionKey:"+strKey);
 
		String[] arr = null;
		String[] arr1 = null;
		arr = StringTools.split(strKey, "&");
		// Creates a session when none exists, so later getSession requests can read these values
		// back.
		HttpSession session = req.getSession(true);
		for (int jjj = 0; jjj < arr.length; jjj++) {
			arr1 = StringTools.split(arr[jjj], "=");
			// For example "a=1&b=2" sets attribute a to "1" and b to "2"; values are stored as
			// strings, and a repeated name keeps its last value.
			session.setAttribute(arr1[0], arr1[1]);
		}
		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		out.print("");

	}
}
