/*
 * Runs form-runtime operations over HTTP. The request body is one line of XOR-encoded XML;
 * CodeAndEncode decodes it and dom4j parses it, and an operation key from SqlParse.getKey picks
 * the handler. For the key "datastore", each dataset element in the XML is run in turn and the
 * results are wrapped in one returnData document. Any other key goes to a RunForm, RunCommonCtrl,
 * RunDatasetCtrl or RunUploadCtrl method, which gets the parsed document and the request through
 * public fields. The method's string result is printed to the response, and some save operations
 * also write an audit entry through LogManager when the form's log flag is 1.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.bean.control.RunCommonCtrl;
import com.meltano.eform.bean.control.RunDatasetCtrl;
import com.meltano.eform.bean.control.RunUploadCtrl;
import com.meltano.eform.bean.form.RunForm;
import com.meltano.eform.formmanage.dbmanager.FormManager;
import com.meltano.eform.formmanage.vo.Eform;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.SqlParse;
import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.meltano.sysmgrcore.manager.LogManager;
import com.meltano.sysmgrcore.manager.SecurityDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WebBill extends HttpServlet {

	private static final Logger logger = Logger.getLogger(WebBill.class.getName());

	/**
	 * Overriding service directly means every HTTP method, GET and POST alike, reaches this
	 * dispatch.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {

		Document document = null;
		// The content type is set before getWriter is called, so the writer uses the encoding it
		// names.
		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		LogManager logMgr = null;
		try {
			// If the log manager cannot be obtained, the error is only printed and logMgr stays
			// null.
			logMgr = SecurityDatabase.getLogManager();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String keycode = "meltano";
		String strConn = "";
		// Operation key for this request; the literal "datastore" selects the batch path.
		String strKey = SqlParse.getKey(req);
		logger.info("strkey:" + strKey);
		String djid = null;
		String id = null;
		String typeName = null;
		// Audit entries are written only when this flag equals 1.
		int islog = 0;
		Eform form = null;
		FormManager fm = new FormManager();
		// Form details (name, type name, log flag) are loaded only when djid holds a form id;
		// otherwise form, typeName and islog keep their null and 0 defaults.
		if (djid == null || djid.equals("")) {

		} else {
			id = djid;
			form = fm.getEformMessage(id);
			typeName = fm.getTypeName(form.getEform_id());
			islog = fm.getIslog(id);

		}

		AccessControl control = AccessControl.getInstance();
		// Access is checked before the body is read or any operation runs.
		control.checkAccess(req, res);
		// Audit identity in the form account:name[id], e.g. "acc:nm[5]".
		String userInfo = control.getUserAttribute("userAccount") + ":"
				+ control.getUserAttribute("userName") + "["
				+ control.getUserAttribute("userID") + "]";
		String remoteAddr = req.getRemoteAddr();
		String operModule = typeName;
		// 将流数据转换为XML格式
		req.setCharacterEncoding("utf-8");
		// setCharacterEncoding must come before getReader, because the servlet API ignores it once
		// the reader has been obtained.
		BufferedReader in = req.getReader();
		SAXReader reader = new SAXReader();
		// Only the first line is read, so the encoded payload must contain no line break; an empty
		// body yields null here.
		String data = in.readLine();

		// The same key is used with XOR again, which reverses the client's encoding.
		data = this.CodeAndEncode(keycode, data);// 解密
		StringReader sr = new StringReader(data);// 目的是从字符串中读取数据
		try {
			// 禁止 DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = reader.read(sr);
		} catch (Exception e) {
			// A parse failure is only logged, and document stays null for the code below.
			logger.info(e.getMessage());
		}
		RunForm runForm = new RunForm();
		// The comparison is written as "datastore".equals(strKey), so a null key falls through to
		// the else branch rather than failing here.
		if ("datastore".equals(strKey)) {// 批处理方式
			Element root = document.getRootElement();
			List list = root.selectNodes("//root/dataset");
			// Each result is wrapped as <dataset id='..' sql="..." callback='..'
			// key='..'>result</dataset> inside one <returnData> element.
			String returnData = "<returnData>";
			for (Object o : list) {
				Element e = (Element) o;
				String datasetId = e.attributeValue("id");
				String sql = e.attributeValue("sql");
				String callback = e.attributeValue("callback");
				// Each dataset's own key child overrides the request key; a dataset without a key
				// child makes selectSingleNode return null and getText throws.
				strKey = e.selectSingleNode("key").getText();
				returnData = returnData + "<dataset id='" + datasetId + "' sql=\""
						+ sql + "\" callback='" + callback + "' key='" + strKey
						+ "'>";
				// Takes the first requeststr child; a dataset without one makes get(0) throw.
				Element tempE = (Element) e.selectNodes("requeststr").get(0);
				if (strKey.equals("dataset_select")) {
					RunDatasetCtrl runDatasetCtrl = new RunDatasetCtrl();
					runDatasetCtrl.document = DocumentFactory.getInstance()
							.createDocument((Element) tempE.clone());
					runDatasetCtrl.req = req;
					returnData += runDatasetCtrl.dataset_select(req);
				}
				if (strKey.equals("dataset_fields1")) {
					RunDatasetCtrl runDatasetCtrl = new RunDatasetCtrl();
					runDatasetCtrl.document = DocumentFactory.getInstance()
							.createDocument((Element) tempE.clone());
					runDatasetCtrl.req = req;
					// strConn is never assigned on this batch path, so dataset_fields1 always
					// receives an empty connection string here.
					returnData += runDatasetCtrl.dataset_fields1(strConn);
				}
				returnData += "</dataset>";
			}
			returnData += "</returnData>";
			out.print(returnData);
		} else {
			// RunForm methods read the request XML and the request from these fields, so they must
			// be set before any call below.
			runForm.document = document;
			runForm.req = req;
			try {
				// The keys below are separate if tests, but since all the strings differ, at most
				// one branch runs; an unknown key prints nothing. A null key throws here.
				if (strKey.equals("savedesignhtml"))
					out.print(runForm.savedesignhtml(req));
				if (strKey.equals("fillcombox")) {
					RunCommonCtrl runCommonCtrl = new RunCommonCtrl();
					runCommonCtrl.document = document;
					runCommonCtrl.req = req;
					out.print(runCommonCtrl.fillcombox(strConn));
				}
				if (strKey.equals("dataset_select")) {
					RunDatasetCtrl runDatasetCtrl = new RunDatasetCtrl();
					runDatasetCtrl.document = document;
					runDatasetCtrl.req = req;
					out.print(runDatasetCtrl.dataset_select(req));
				}

				if (strKey.equals("GetFileContent"))
					out.print(runForm.GetFileContent(req));
				if (strKey.equals("GetAllTables"))
					out.print(runForm.GetAllTables());
				if (strKey.equals("GetFieldName"))
					out.print(runForm.GetFieldName());
				if (strKey.equals("sqltoxml")) {

					// A missing connectstring parameter makes strConn null and equals throws; the
					// literal text "null" is mapped to an empty string.
					strConn = req.getParameter("connectstring");
					if (strConn.equals("null")) {
						strConn = "";
					}
					out.print(runForm.sqltoxml(strConn));
				}
				if (strKey.equals("DbSqlCombo")) {
					strConn = req.getParameter("connectstring");
					RunCommonCtrl runCommonCtrl = new RunCommonCtrl();
					runCommonCtrl.document = document;
					runCommonCtrl.req = req;
					out.print(runCommonCtrl.fillcombox(strConn));
				}
				if (strKey.equals("DbSqlDropDownList")) {
					strConn = req.getParameter("connectstring");
					// Unlike sqltoxml, the raw parameter is passed on with no mapping of "null".
					out.print(runForm.sqltoxml(strConn));
				}

				if (strKey.equals("readdesignhtml"))
					out.print(runForm.readdesignhtml(req));
				if (strKey.equals("SqlToField"))
					out.print(runForm.SqlToField());
				if (strKey.equals("crosstab"))
					out.print(runForm.crosstab());
				if (strKey.equals("fc_grvalid"))
					out.print(runForm.fc_gridvalid());
				if (strKey.equals("savegrid")) {
					RunCommonCtrl runCommonCtrl = new RunCommonCtrl();
					runCommonCtrl.document = document;
					runCommonCtrl.req = req;
					out.print(runCommonCtrl.savegrid());
					// An audit entry reads, for example, "acc:nm[5]：对表单:12_name 进行savegrid操作",
					// logged under the form type name and client address.
					if (islog == 1) {
						String operContent = userInfo + "：对表单:" + id + "_"
								+ form.getDj_name() + " 进行" + strKey + "操作";
						logMgr.log(userInfo, operContent, operModule, remoteAddr);
					}
				}
				if (strKey.equals("djupdate")) {
					out.print(runForm.djupdate());
					logger.info("djupdat islog:" + islog);
					if (islog == 1) {
						String operContent = userInfo + "：对表单:" + id + "_"
								+ form.getDj_name() + " 进行" + strKey + "操作";
						logMgr.log(userInfo, operContent, operModule, remoteAddr);
					}
				}
				if (strKey.equals("workFlowOperation")) {
					out.print(runForm.workFlowOperation());
				}
				if (strKey.equals("getRecnum"))
					out.print(runForm.getRecnum());
				if (strKey.equals("getMaxIntNo"))
					out.print(runForm.getMaxIntNo());
				if (strKey.equals("dataset_fields1")) {
					RunDatasetCtrl runDatasetCtrl = new RunDatasetCtrl();
					runDatasetCtrl.document = document;
					runDatasetCtrl.req = req;
					// strConn is still empty on this path, because only other keys assign it.
					out.print(runDatasetCtrl.dataset_fields1(strConn));
				}
				if (strKey.equals("zl_select")) {
					RunCommonCtrl runCommonCtrl = new RunCommonCtrl();
					runCommonCtrl.document = document;
					runCommonCtrl.req = req;
					out.print(runCommonCtrl.zl_select());
				}

				if (strKey.equals("inserts")) {
					out.print(runForm.inserts());
					if (islog == 1) {
						String operContent = userInfo + "：对表单:" + id + "_"
								+ form.getDj_name() + " 进行" + strKey + "操作";
						logMgr.log(userInfo, operContent, operModule, remoteAddr);
					}
				}
				if (strKey.equals("fc_insert"))
					out.print(runForm.fc_insert());
				if (strKey.equals("fc_select"))
					out.print(runForm.fc_select());
				if (strKey.equals("fc_FieldToTable"))
					out.print(runForm.fc_FieldToTable());

				if (strKey.equals("DelUploadFile")) {
					RunUploadCtrl runUploadCtrl = new RunUploadCtrl();
					runUploadCtrl.document = document;
					runUploadCtrl.req = req;
					out.print(runUploadCtrl.DelUploadFile(req));
				}
				if (strKey.equals("DataToFieldList")) {

					out.print(runForm.DataToFieldList());
					if (islog == 1) {
						String operContent = userInfo + "：对表单:" + id + "_"
								+ form.getDj_name() + " 进行" + strKey + "操作";
						logMgr.log(userInfo, operContent, operModule, remoteAddr);
					}
				}
				if (strKey.equals("DbSql")) {
					strConn = req.getParameter("connectstring");
					RunDatasetCtrl runDatasetCtrl = new RunDatasetCtrl();
					runDatasetCtrl.document = document;
					runDatasetCtrl.req = req;
					out.print(runDatasetCtrl.dataset_fields1(strConn));
				}
				if (strKey.equals("sqltotreedata")) {
					RunCommonCtrl runCommonCtrl = new RunCommonCtrl();
					runCommonCtrl.document = document;
					runCommonCtrl.req = req;
					strConn = req.getParameter("connectstring");
					out.print(runCommonCtrl.sqltotreedata(strConn));
				}
			} catch (ManagerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加密/解密算法 执行一次加密，两次解密
	 */
	public static String CodeAndEncode(String key, String data) {
		// Sums the key's character codes, then XORs every data character with that sum. Casting to
		// char keeps the low 16 bits, so applying the same key twice gives back the input. Example
		// with key "ab": the sum is 97+98=195; 'A' (65) XOR 195 gives 130, and 130 XOR 195 gives
		// 65 again. A null data throws.
		int keyUnicodeSum = 0;
		String codedStr = "";
		for (int j = 0; j < key.length(); j++) {
			keyUnicodeSum += key.charAt(j);
		}
		char[] ch = new char[data.length()];
		for (int i = 0; i < data.length(); i++) {
			int xored = data.charAt(i) ^ keyUnicodeSum;
			ch[i] = ((char) xored);
		}
		codedStr += String.valueOf(ch);
		return codedStr;
	}

	/**
	 * Shows the round trip: the second call prints "aaa" again.
	 */
	public static void main(String[] args) {
		String key = "meltano";
		String data = "aaa";
		String ret1 = WebBill.CodeAndEncode(key, data);
		System.out.println(ret1);
		System.out.println(WebBill.CodeAndEncode(key, ret1));// 返回原字符串

	}
}
