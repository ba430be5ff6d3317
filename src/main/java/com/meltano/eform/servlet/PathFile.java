/*
 * Handles POST requests that pass a same-host check on the Referer header. It reads the first line
 * of the request body and passes it through WebBill.CodeAndEncode. It then parses the result as
 * XML with DOCTYPE declarations disallowed. When SqlParse.getKey returns "GetUrl", it hands the
 * parsed document to a PathFile1 and writes that object's GetUrl result to the response.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.ajax.PathFile1;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.SqlParse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class PathFile extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger(PathFile.class.getName());

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		Document document = null;

		/*防止被外部恶意调用*/
		String sHttp = req.getHeader("referer");
		String sServer = req.getHeader("host");
		int iPos = sHttp == null ? -1 : sHttp.indexOf("://");
		if (iPos < 0 || !sHttp.startsWith(sServer, iPos + 3)) {
			logger.info("你提交的路径有误，禁止从站点外部提交数据! " + sHttp);
			// Refused requests get an empty response.
			return;
		}
		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		try{
		String strKey = SqlParse.getKey(req);

		req.setCharacterEncoding("utf-8");
		BufferedReader in = req.getReader();

		SAXReader reader = new SAXReader();
		// 禁止DOCTYPE声明，防止外部实体注入
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		// Only the first line of the body is used.
		String data = in.readLine();
		data = WebBill.CodeAndEncode("meltano", data);
		StringReader sr = new StringReader(data);

		try {
			// A parse failure leaves document null, and the null is still passed to PathFile1.
			document = reader.read(sr);
		} catch (Exception e) {
			logger.info(e.getMessage());
		}

		// Any other key writes nothing.
		if (strKey.equals("GetUrl")) {		
			PathFile1 pf = new PathFile1();
			pf.document = document;
			out.print(pf.GetUrl(req));
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
