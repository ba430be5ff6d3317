/*
 * Runs form-designer operations: it reads a single line of XOR-encoded XML from the request body,
 * decodes it with WebBill.CodeAndEncode using the same key, and parses it with dom4j. The parsed
 * document, request and response are handed to a FormDesignBusiness through its public fields. The
 * operation key from SqlParse.getKey then selects one designer method, whose string result is
 * printed to the response.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.business.FormDesignBusiness;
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

public class WebDesign extends HttpServlet {

	private static final Logger logger = Logger.getLogger(WebDesign.class.getName());

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {

		Document document = null;
		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		// Any exception in the whole handler, including a null key, is only logged by its message,
		// so the client may get an empty response.
		try {
			String strKey = SqlParse.getKey(req);
			// 将流数据转换为XML格式
			req.setCharacterEncoding("utf-8");
			BufferedReader in = req.getReader();
			SAXReader reader = new SAXReader();
			String keycode = "meltano";
			String data = in.readLine();
			/* 解密数据 */
			data = WebBill.CodeAndEncode(keycode, data);
			StringReader sr = new StringReader(data);
			// 目的是从字符串中读取数据
			try {
				// 禁止 DOCTYPE，防止外部实体注入
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				// On a parse failure the document stays null and is still passed to
				// FormDesignBusiness.
				document = reader.read(sr);
			} catch (Exception e) {
				logger.info("解析出错了！！！");
				logger.info(e.getMessage());
			}
			FormDesignBusiness formDesignBusiness = new FormDesignBusiness();

			formDesignBusiness.document = document;
			formDesignBusiness.req = req;
			formDesignBusiness.res = res;
			// An else-if chain: only the first matching key runs, and an unknown key prints
			// nothing.
			if (strKey.equals("designdjsave")) {
				out.print(formDesignBusiness.designdjsave());
			} else if (strKey.equals("transtext")) {
				out.print(formDesignBusiness.transtext());
			} else if (strKey.equals("loadClob")) {
				out.print(formDesignBusiness.loadClob());
			} else if (strKey.equals("formAutoDraw")) {
				out.print(formDesignBusiness.saveFormDraw());
			}else if (strKey.equals("loadhtml")) {
				formDesignBusiness.document = document;
				out.print(formDesignBusiness.loadhtml(req));
			}else if (strKey.equals("generateHtml")) {
				out.print(formDesignBusiness.GenerateHtml());
			}
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}
}
