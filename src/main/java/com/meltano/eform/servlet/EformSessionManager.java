/*
 * Reads one line of the request body, passes it through WebBill.CodeAndEncode, parses the result
 * as XML and keeps the text of the root's first child as value. The key from SqlParse.getKey then
 * stores a name=value pair in the session, reads a session attribute by that name, or reads a
 * configuration entry. Errors are only logged.
 */
package com.meltano.eform.servlet;

import com.meltano.config.ConfigManager;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.SqlParse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EformSessionManager  extends HttpServlet{

	private static final Logger logger = Logger
		.getLogger(EformSessionManager.class.getName());

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		String value="";
		String strValue="";
		res.setContentType(GBTool.resEncode);
		PrintWriter out=res.getWriter();  
			try {
				String strKey = SqlParse.getKey(req);
				BufferedReader in = req.getReader(); 
				SAXReader reader = new SAXReader();
				// Only the first line is read, so the whole XML document must arrive on one line.
				String data = in.readLine();
				data = WebBill.CodeAndEncode("meltano", data);
				
				// 构建Document
				StringReader sr = new StringReader(data);
				Document document = null;
				try {
					// 禁止DOCTYPE，避免解析外部实体
					reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					document = reader.read(sr);

					Element root = document.getRootElement();
					int count=0;
					for (Iterator elements = root.elementIterator(); elements
							.hasNext();) {
						Element subEle = (Element) elements.next();
						String tmpValue = subEle.getText();
						// Only the first child's text is kept; later children are counted and
						// ignored.
						switch(count){
							case 0:value=tmpValue;
								break;
						}
						count++;
					}
				} catch (Exception e) {
					logger.info(e.getMessage());
				}

				
				if(strKey.equals("creator_setSession")){
					// Text after a second = is dropped, e.g. a=b=c stores b under a; without any =
					// the outer catch logs the error and nothing is printed.
					String[] arr = value.split("=");
					logger.info("creator_setSession:" + value );
					HttpSession session =req.getSession(true);
					session.setAttribute(arr[0], arr[1]);
					out.print("");
				}
				
				if(strKey.equals("creator_getSession")){
					HttpSession session =req.getSession(true);
					strValue=(String)session.getAttribute(value);
					logger.info("creator_getSession：" +value+":"+ strValue );
					out.print(strValue);
				}
				
				if(strKey.equals("creator_getConfigValue")){
					// Names that contain password in any letter case are not looked up, so
					// strValue keeps its initial value and that is printed.
					if (value.toLowerCase().indexOf("password") < 0)
						strValue= ConfigManager.getInstance().getConfigValue(value);
					logger.info("config-manager：" +value );
					out.print(strValue );
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}

	}
}
