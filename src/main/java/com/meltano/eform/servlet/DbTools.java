/*
 * Reads one line of XML from the request body, parses it with DOCTYPE declarations turned off, and
 * dispatches on a key taken from the request. The handlers create form and control instance ids,
 * run SQL text carried in the XML, look up user, organization and form details, check the session,
 * swap user names for real names, clear form files and write operation logs. Most handlers read
 * the text of the root's child elements by position, so the order of child elements is the
 * argument order. Results are printed as plain text, and exceptions that reach service are only
 * logged.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.business.ControlRunManager;
import com.meltano.eform.business.FormRunManager;
import com.meltano.eform.business.InstanceIdManager;
import com.meltano.eform.formmanage.dbmanager.FormManager;
import com.meltano.eform.formmanage.vo.Eform;
import com.meltano.eform.report.ext.DBConn;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.SqlParse;
import com.meltano.security.AccessControl;
import com.meltano.spi.api.WorkflowManager;
import com.meltano.spi.impl.local.EformManagerImpl;
import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.meltano.sysmgrcore.manager.LogManager;
import com.meltano.sysmgrcore.manager.OrgManager;
import com.meltano.sysmgrcore.manager.SecurityDatabase;
import com.meltano.sysmgrcore.manager.UserManager;
import com.frameworkset.common.poolman.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.frameworkset.spi.BaseSPIManager;
import org.frameworkset.spi.SPIException;
import org.w3c.tidy.Report;

/**
 * Holds no instance fields; only the static logger is shared between requests, and each handler
 * reads everything it needs from its arguments.
 */
public class DbTools extends HttpServlet {
	private static final Logger logger = Logger.getLogger(DbTools.class
			.getName());

	/**
	 * Overrides service itself, so GET and POST requests both arrive here and go through the same
	 * key dispatch.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		Document document = null;
		try {
			String strKey = SqlParse.getKey(req);
			req.setCharacterEncoding("utf-8");
			BufferedReader in = req.getReader();
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE，防止外部实体注入
			try {
				// If the parser does not support this feature, the failure is logged and parsing
				// goes on without it.
				reader.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (Exception fe) {
				logger.info(fe.getMessage());
			}
			// Only the first line of the body is read, so the XML must arrive on a single line;
			// anything after the first line break is dropped.
			String data_temp = in.readLine();
			data_temp = WebBill.CodeAndEncode("meltano", data_temp);
			StringReader sr = new StringReader(data_temp);
			try {
				// On a parse failure document stays null, and each handler then falls back to its
				// own default values or to the outer catch.
				document = reader.read(sr);
			} catch (Exception eee) {
				logger.info(eee.getMessage());
			}
			// The four keys that write SQL or delete form files are refused with "invalidate"
			// unless AccessControl accepts the session; every other key skips this check.
			if ((strKey.equals("creator_insert") || strKey.equals("creator_inserts")
					|| strKey.equals("creator_update") || strKey.equals("clearAppForms"))
					&& !AccessControl.getInstance().checkAccess(req.getSession(true))) {
				out.print("invalidate");
			} else if (strKey.equals("getNewCc_form_instanceid")) {
				// Defaults used when the XML has fewer than three child elements; with an empty
				// body a new id is still made and saved under an empty djid.
				String type = "false";
				String noCtrlInsid = "true";
				String djid = "";
				try {
					Element root = document.getRootElement();
					int count = 0;
					Iterator iii = root.elementIterator();
					while (iii.hasNext()) {
						Element subEle = (Element) iii.next();
						String tmpValue = subEle.getText();
						// The first child element is type, the second is noCtrlInsid and the third
						// is djid; any later children are ignored.
						switch (count) {
						case 0:
							type = tmpValue;
							break;
						case 1:
							noCtrlInsid = tmpValue;
							break;
						case 2:
							djid = tmpValue;
							break;
						default:
							break;
						}
						count++;
					}
				} catch (Exception ee) {
				}
				String NewCc_form_instanceid = InstanceIdManager
						.getFormInstanceId();

				if (type.equals("true")) {

				}

				// The new instance id is bound to the form only when noCtrlInsid is "true", which
				// is also the default.
				if (noCtrlInsid.equals("true")) {

					FormRunManager.saveInstanceForm(djid,
							NewCc_form_instanceid);
				}
				out.print(NewCc_form_instanceid);

			} else if (strKey.equals("getControlInstanceid")) {
				String djid = "";
				String ctrlId = "";
				String ctrl_isBindForm = "";
				String cc_form_instanceid = "";
				try {
					Element root = document.getRootElement();
					int count = 0;
					Iterator iii = root.elementIterator();
					while (iii.hasNext()) {
						Element subEle = (Element) iii.next();
						String tmpValue = subEle.getText();
						// Here the first child element is ctrlId, the second is ctrl_isBindForm
						// and the third is djid.
						switch (count) {
						case 0:
							ctrlId = tmpValue;
							break;
						case 1:
							ctrl_isBindForm = tmpValue;
							break;
						case 2:
							djid = tmpValue;
							break;
						default:
							break;
						}
						count++;

					}
				} catch (Exception ee) {
				}
				// The form instance id comes from a request parameter, not from the XML.
				cc_form_instanceid = req.getParameter("cc_form_instanceid");
				String newCc_form_instanceid = cc_form_instanceid;
				// A missing, blank, "clear" or "undefined" id (in any case) makes a new form
				// instance, saved under djid, which is then used for the control lookup.
				if (cc_form_instanceid == null
						|| cc_form_instanceid.equalsIgnoreCase("clear")
						|| cc_form_instanceid.equalsIgnoreCase("undefined")
						|| cc_form_instanceid.trim().equals("")) {
					newCc_form_instanceid = InstanceIdManager
							.getFormInstanceId();
					FormRunManager.saveInstanceForm(djid,
							newCc_form_instanceid);
					cc_form_instanceid = newCc_form_instanceid;
				}
				String ctrl_insid = "";
				// A control bound to the form is looked up by djid as well as by control id and
				// form instance.
				if ("true".equals(ctrl_isBindForm)) {
					ctrl_insid = ControlRunManager.getContrlInsid(djid, ctrlId,
							cc_form_instanceid);
				} else
					ctrl_insid = ControlRunManager.getContrlInsid(ctrlId,
							cc_form_instanceid);
				// "-1" means no control instance exists yet; the control is registered with a type
				// taken from its id prefix and then looked up again. For example, "upload2"
				// registers type "upload". For any other prefix nothing is saved before the second
				// lookup.
				if (ctrl_insid.equals("-1")) {
					if (ctrlId.startsWith("gaEditor")) {
						ControlRunManager.saveRunCtrl(djid, "gaEditor", ctrlId,
								cc_form_instanceid);
					} else if (ctrlId.startsWith("WebOffice")) {
						ControlRunManager.saveRunCtrl(djid, "WebOffice",
								ctrlId, cc_form_instanceid);
					} else if (ctrlId.startsWith("upload")) {
						ControlRunManager.saveRunCtrl(djid, "upload", ctrlId,
								cc_form_instanceid);

					}
					if ("true".equals(ctrl_isBindForm)) {
						ctrl_insid = ControlRunManager.getContrlInsid(djid,
								ctrlId, cc_form_instanceid);
					} else
						ctrl_insid = ControlRunManager.getContrlInsid(ctrlId,
								cc_form_instanceid);
				}
				out.print(ctrl_insid);
			} else if (strKey.equals("creator_insert")) {
				out.print(creator_insert(document));
			} else if (strKey.equals("creator_inserts")) {
				// A non-empty dbName selects a named connection in creator_inserts; otherwise the
				// default connection is used.
				String dbName = req.getParameter("dbName");
				out.print(creator_inserts(document, dbName));
			} else if (strKey.equals("creator_update")) {
				out.print(creator_update(document));
			} else if (strKey.equals("getSysElement")) {
				AccessControl accesscontroler;
				accesscontroler = AccessControl.getInstance();
				// The return value is not tested; getSysElement reads the user details from this
				// same AccessControl instance afterwards.
				accesscontroler.checkAccess(req.getSession(true));
				out.print(getSysElement(document, accesscontroler));
			} else if (strKey.equals("getEformClass")) {
				out.print(getEformClass(document));
			} else if (strKey.equals("getDjidByRemark")) {
				out.print(getDjidByRemark(document));
			} else if (strKey.equals("getRemarkByDjid")) {
				out.print(getRemarkByDjid(document));
			} else if (strKey.equals("getEformHistory")) {
				out.print(getEformHistory(document));
			} else if (strKey.equals("getNewCtrlInsid")) {
				out.print(getNewCtrlInsid(document));
			} else if (strKey.equals("creator_getContextPath")) {
				String path = req.getContextPath();
				out.print(path);
			} else if (strKey.equals("creator_log")) {
				AccessControl accessControler = AccessControl.getInstance();
				accessControler.checkAccess(req.getSession(true));
				String userAccount = accessControler.getUserAccount();
				// The log user has the form "account:name", for example "admin:Administrator".
				String operUser = userAccount + ":"
						+ accessControler.getUserName();
				String operSource = req.getRemoteAddr();
				// The boolean is printed as the text "true" or "false".
				out.print(creator_log(document, operUser, operSource) + "");
			} else if (strKey.equals("creator_getUUID")) {
				out.print(InstanceIdManager.getUUID());
			} else if (strKey.equals("session_check")) {
				out.print(sessionCheck(req, res));
			} else if (strKey.equals("djid_isExist")) { // 判断djid号是否存在
				String djid = req.getParameter("djid");
				String objType = req.getParameter("objType");
				// Prints "false" when no form record has an id, "true" when
				// <webroot>/eformsys/jxc/dj/<djid>.jsp exists, and "fileNotExist" when the record
				// exists but the file does not.
				if ("eform".equals(objType)) {
					Eform obj = new FormManager().getAllEformMessage(djid);
					if (obj.getEform_id() == null) {
						out.print("false");
					} else {
						String folderPath = req.getSession()
								.getServletContext().getRealPath("/")
								+ "/eformsys/jxc/dj/";
						String filePath = folderPath + obj.getDjid() + ".jsp";
						File oFile = new File(filePath);
						if (oFile.exists()) {
							out.print("true");
						} else {
							out.print("fileNotExist");
						}
					}
				} else if ("report".equals(objType)) {
					Report report = null;
					if (report == null) {
						out.print("false");
					} else {
						out.print("true");
					}
				}
			} else if (strKey.equals("getUserRealName")) {
				// 根据传入的userName，返回该用户真实姓名
				String userRealName = "";
				UserManager userManager = SecurityDatabase.getUserManager();
				String userName = req.getParameter("userName");
				if (userName != null) {
					// Only a comma after the first character switches to list mode. For "a,b" the
					// output is "RealA,RealB", and the substring call removes the trailing comma.
					if (userName.indexOf(",") > 0) {
						String[] userNamesArray = userName.split(",");
						for (int i = 0; i < userNamesArray.length; i++) {
							String tmpName = userManager.getUserByName(
									userNamesArray[i]).getUserRealname();
							userRealName += tmpName + ',';
						}
						userRealName = userRealName.substring(0, userRealName
								.length() - 1);
					} else
						userRealName = userManager.getUserByName(userName)
								.getUserRealname();
				}
				out.print(userRealName);
			} else if (strKey.equals("clearAppForms")) {
				String delType = req.getParameter("delType");
				String folderPath = req.getSession().getServletContext()
						.getRealPath("/")
						+ "/eformsys/jxc/dj/";
				out.println(new FormManager().clearAppForms(null, delType,
						folderPath));
			} else if (strKey.equals("getAndSplitRealName")) {
				// 将ANDSPLITUSERS中的环节名和用户名替换为真实名称
				UserManager userManager = SecurityDatabase.getUserManager();
				String[] actName = null;
				String[] actRealName = null;
				String[] userName = null;
				String[] userRealName = null;
				String andSplitUserStr = "";
				andSplitUserStr = req.getParameter("ANDSPLITUSERS");
				if (andSplitUserStr == null)
					andSplitUserStr = "";
				String andSplitNameStr = "";
				andSplitNameStr = req.getParameter("andSplitName");
				// The andSplitName parameter must be present; its ISO8859_1 bytes are decoded
				// again as GBK.
				andSplitNameStr = new String(req.getParameter("andSplitName")
						.getBytes("ISO8859_1"), "GBK");
				if (andSplitNameStr != null && andSplitNameStr.length() > 0) {
					// andSplitName holds real activity names separated by "@", and ANDSPLITUSERS
					// holds "activity:user1,user2" entries separated by ";", paired by position.
					// For example, "a1:u1,u2;a2:u3" with "Review@Approve" becomes
					// "Review:R1,R2;Approve:R3".
					actRealName = andSplitNameStr.split("@");
					actName = new String[actRealName.length];
					Vector userNameVec = new Vector();
					if (andSplitUserStr != null && andSplitUserStr.length() > 0) {
						String[] andSplitUserArray = andSplitUserStr.split(";");
						for (int i = 0; i < andSplitUserArray.length; i++) {
							// Each entry needs a ":" followed by at least one name, and there must
							// be no more entries than "@" names, or the array access fails.
							String[] tmp = andSplitUserArray[i].split(":");
							actName[i] = tmp[0];
							if (tmp[1].indexOf(",") > 0) {
								String[] tmpUserName = tmp[1].split(",");
								for (int j = 0; j < tmpUserName.length; j++) {
									userNameVec.add(tmpUserName[j]);
								}
							} else
								userNameVec.add(tmp[1]);

						}
					}
					userName = new String[userNameVec.size()];
					userRealName = new String[userNameVec.size()];
					for (int i = 0; i < userNameVec.size(); i++) {
						userName[i] = ((String) userNameVec.get(i));
					}
					for (int i = 0; i < userName.length; i++) {
						userRealName[i] = userManager.getUserByName(
								userName[i]).getUserRealname();
					}

					// Plain substring replacement runs over the whole string. The pass over user
					// names is repeated for each activity, which makes no difference once a name
					// has been replaced.
					for (int i = 0; i < actName.length; i++) {
						andSplitUserStr = andSplitUserStr.replace(actName[i],
								actRealName[i]);
						for (int j = 0; j < userName.length; j++) {
							andSplitUserStr = andSplitUserStr.replace(
									userName[j], userRealName[j]);
						}
					}
				}
				out.print(andSplitUserStr);
			}
		} catch (Exception ex) {
			logger.info("30:" + ex.getMessage());
		}
	}

	/**
	 * Returns "validate" or "invalidate" from the three-argument checkAccess, which is given the
	 * response as well as the request.
	 */
	public String sessionCheck(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {// 添加验证功能
		AccessControl accesscontroler = AccessControl.getInstance();
		boolean valid = accesscontroler.checkAccess(req, res, true);
		if (valid) {
			return new String("validate");
		} else
			return new String("invalidate");
	}

	/**
	 * Runs the text of the first child element as an insert statement after GBTool.fcTrans. It
	 * returns an empty string on success or the exception message on failure; missing XML leaves
	 * the statement empty.
	 */
	public String creator_insert(Document document) {
		String strsql = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					strsql = tmpValue;
					break;
				default:
					break;
				}
				count++;
				
		
			}
		} catch (Exception ex) {
		}
		
		strsql = GBTool.fcTrans(strsql);
		String sTmp = "";
		DBUtil dbUtil = null;
		try {
			dbUtil = new DBUtil();
			logger.info("DbTools strsql:" + strsql);
			dbUtil.executeInsert(strsql);
		} catch (Exception ex) {
			sTmp = ex.getMessage();
		}
		return sTmp;
	}

	/**
	 * Runs every child element's text as a separate statement, in document order, inside one
	 * transaction. A failure rolls back all earlier statements and returns the message, and the
	 * connection is always returned to auto-commit and closed in finally.
	 */
	public String creator_inserts(Document document, String dbName) {
		Element root = document.getRootElement();
		String sTmp = "";
		CallableStatement cstmt = null;
		DBConn myCn = new DBConn();
		Connection pConn = null;
		if (dbName != null && !"".equals(dbName))
			pConn = myCn.open(dbName);
		else
			pConn = myCn.open();
		Statement pStmt = null;
		try {
			pStmt = pConn.createStatement();
			pConn.setAutoCommit(false);
			String strsql = "";
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				String tmpName = subEle.getName();
				strsql = tmpValue;
				strsql = GBTool.fcTrans(strsql);
				pStmt.executeUpdate(strsql);
			}
			pConn.commit();
		} catch (Exception ex) {
			sTmp = ex.getMessage();
			try {
				pConn.rollback();
			} catch (Exception ee) {
			}
		} finally {
			// 释放数据库资源
			try {
				pConn.setAutoCommit(true);
				cstmt.close();
			} catch (Exception ex) {
			}
			try {
				pStmt.close();
			} catch (SQLException ex) {
				pStmt = null;
				logger.info("关闭数据库状态对象出错！");
				ex.printStackTrace();
			}

			try {
				pConn.close();
			} catch (SQLException ex2) {
				pConn = null;
				logger.info("关闭数据库连接出错！");
				ex2.printStackTrace();
			}
		}
		return sTmp;
	}

	/**
	 * Same path as creator_insert, but the statement goes through DBUtil.executeUpdate.
	 */
	public String creator_update(Document document) {
		String result = "";
		String strsql = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					strsql = tmpValue;
					break;
				default:
					break;
				}
				count++;
				
			}
		} catch (Exception ex) {
		}
		
		strsql = GBTool.fcTrans(strsql);
		
		try {
			DBUtil dbUtil = new DBUtil();
			logger.info("DbTools strsql:" + strsql);
			dbUtil.executeUpdate(strsql);
		} catch (Exception sqlEx) {
			result = sqlEx.getMessage();
		}
		return result;
	}

	/**
	 * The first child element names the field wanted, compared without regard to case; a missing
	 * name becomes "" and ends in "parameter is not valid".
	 */
	public String getSysElement(Document document,
			AccessControl accesscontroler) {
		String type = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					type = tmpValue;
					type = StringUtils.defaultString(type);
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception ee) {
		}
		if (type.equalsIgnoreCase("userAccount")) {
			return accesscontroler.getUserAccount();
		} else if (type.equalsIgnoreCase("userName")) {
			return accesscontroler.getUserName();
		} else if (type.equalsIgnoreCase("userid")) {
			return accesscontroler.getUserID();
		} else if (type.equalsIgnoreCase("userorgid")
				|| type.equalsIgnoreCase("userorgname")) {
			String userid = accesscontroler.getUserID();
			String orgid = "";
			String orgname = "";

			try {
				OrgManager orgManager = SecurityDatabase.getOrgManager();
				// Only the first organization in the user's list is used; a user with none gets an
				// empty id or name.
				List list = orgManager.getOrgListOfUser(userid);
				if (list != null && list.size() > 0) {
					Organization org = (Organization) list.get(0);
					orgid = org.getOrgId();
					orgname = org.getOrgName();
				}
			} catch (SPIException e) {
				e.printStackTrace();
			} catch (ManagerException e) {
				e.printStackTrace();
			}

			if (type.equalsIgnoreCase("userorgid")) {
				return orgid;
			} else {
				return orgname;
			}
		} else {
			return "parameter is not valid";
		}
	}

	/**
	 * Looks up the form by the djid in the first child element and returns its eform id.
	 */
	public String getEformClass(Document document) {
		String djid = "";
		String eform_class = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					djid = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception ex) {
		}
		FormManager formManager = new FormManager();
		Eform form = formManager.getEformMessage(djid);
		eform_class = form.getEform_id();

		return eform_class;
	}

	public String getDjidByRemark(Document document) {
		String djids = "";
		String remark = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					remark = tmpValue;
					remark = GBTool.fcTrans(remark);
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception ex) {
		}
		EformManagerImpl eformImpl = new EformManagerImpl();
		djids = eformImpl.getDjidByRemark(remark);

		return djids;
	}

	/**
	 * Returns an empty string when no form is found for the djid.
	 */
	public String getRemarkByDjid(Document document) {
		String remark = "";
		String djid = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					djid = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception ex) {
		}

		FormManager formManager = new FormManager();
		Eform form = formManager.getEformMessage(djid);
		if (form != null) {
			remark = form.getRemark();
		}

		return remark;
	}

	/**
	 * Returns false when no "workflowManager" provider can be obtained; otherwise the provider
	 * decides for the form instance id in the first child element.
	 */
	public boolean getEformHistory(Document document) {
		String cc_form_instanceid = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					cc_form_instanceid = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception ex) {
		}

		WorkflowManager workflowManager = null;
		try {
			workflowManager = (WorkflowManager) BaseSPIManager
					.getProvider("workflowManager");
		} catch (Exception eee) {
			workflowManager = null;
			logger.info("workflowManager接口的实现类未找到!");
		}

		boolean eformHistory = false;
		if (workflowManager != null) {
			eformHistory = workflowManager.enableEformHistory(cc_form_instanceid);
		}
		logger.info("enableHistory:" + Boolean.toString(eformHistory));
		return eformHistory;
	}

	/**
	 * The first child element gives the control type passed to the id generator.
	 */
	public String getNewCtrlInsid(Document document) {
		String newCtrlInsid = "";
		String ctrlType = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					ctrlType = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception ex) {
		}
		newCtrlInsid = InstanceIdManager.getControlInstanceId(ctrlType);
		return newCtrlInsid;
	}

	/**
	 * Stores content in the form "<user>：进行了<content>的操作" through LogManager. Returns true only
	 * when that call does not throw SPIException or ManagerException.
	 */
	public boolean log(String operModule, String operContent, String operUser,
			String operSource) {
		boolean isSuccess = false;
		operContent = operUser + "：进行了" + operContent + "的操作";
		logger.debug(operUser + operSource + operModule + operContent);
		LogManager logMgr = null;
		try {
			logMgr = SecurityDatabase.getLogManager();
			logMgr.log(operUser, operContent, operModule, operSource);
			isSuccess = true;
		} catch (SPIException e) {
			e.printStackTrace();
		} catch (ManagerException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Collects the text of every child element in order, without fcTrans, and returns an empty
	 * list when the document is null.
	 */
	public List getReqMsgNoEncode(Document document) {
		List list = new ArrayList();
		try {
			Element root = document.getRootElement();
			Iterator iii = root.elementIterator();
			while (iii.hasNext()) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				list.add(tmpValue);
			}
			return list;
		} catch (Exception ex) {
		}
		return list;
	}

	/**
	 * The first value is the module and the second the content, each passed through fcTrans; any
	 * further values are ignored, and missing ones stay empty.
	 */
	public boolean creator_log(Document document, String operUser,
			String operSource) {
		boolean isSuccess = false;
		List list = getReqMsgNoEncode(document);
		String operModule = "";
		String operContent = "";
		String tmpValue;
		for (int i = 0; i < list.size(); i++) {
			tmpValue = (String) list.get(i);
			switch (i) {
			case 0:
				operModule = tmpValue;
				operModule = GBTool.fcTrans(operModule);
				break;
			case 1:
				operContent = tmpValue;
				operContent = GBTool.fcTrans(operContent);
				break;
			default:
				break;
			}
		}
		isSuccess = log(operModule, operContent, operUser, operSource);
		return isSuccess;
	}

}
