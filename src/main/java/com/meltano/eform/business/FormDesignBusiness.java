/*
 * Stores and publishes electronic forms built in a browser designer. Input arrives in the public
 * `document` field, and each method reads the root's child elements by position. Saves write the
 * form text to FC_BILLZL and version rows to tb_form inside one transaction. Page generation reads
 * the stored text back and writes a template-wrapped page file. An automatic designer builds list
 * and detail page designs, and an offline exporter writes static HTML. Callers must fill
 * `document`, and `req`/`res` for methods that run access checks. Each database method opens its
 * own connection through DBConn and closes it in `finally`.
 */
package com.meltano.eform.business;

import com.meltano.eform.ajax.WebDesign2;
import com.meltano.eform.report.ext.DBConn;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.PathTool;
import com.meltano.eform.util.StringTools;
import com.meltano.epp.util.EgpManager;
import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.manager.LogManager;
import com.meltano.sysmgrcore.manager.SecurityDatabase;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.CLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * All per-call state lives in public mutable fields that the caller sets before invoking a method.
 * Methods read those fields directly with no synchronization, so one instance's calls share
 * `document` and `isprotect`.
 */
public class FormDesignBusiness {
	/**
	 * Passed to AccessControl.checkAccess in the save paths. designdjsave also reads the client
	 * address from it for the operation log.
	 */
	public HttpServletRequest req = null;
	public HttpServletResponse res = null;
	/**
	 * Input XML for every public method except the savehtml wrappers' HTML content. Child order
	 * matters more than element names, except in GenerateHtml, which selects the `djid` node by
	 * name.
	 */
	public Document document = null;
	/**
	 * Chooses the page template in savehtml: "1" selects common/dj.htm and any other value selects
	 * common/dj1.htm. loadhtml sets it from its seventh child element and callSavehtml sets it
	 * from its argument. designdjsave only sets a local variable of the same name.
	 */
	public String isprotect = "";

	/**
	 * Module label passed as the operation module to LogManager.log for every form save entry.
	 */
	public String FORM_MANAGER = "表单管理";
	private static final Logger logger = Logger
			.getLogger(FormDesignBusiness.class.getName());

	/**
	 * 保存表单信息，新增还是修改根据ID是否存在为依据，写日志已更新
	 */
	public String designdjsave() {
		// If the log manager lookup fails, logMgr stays null. The later logMgr.log calls run
		// inside the transaction's try, so the resulting exception rolls the save back and the
		// method returns id "0".
		LogManager logMgr = null ;
		try {
			logMgr = SecurityDatabase.getLogManager();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		String djid = "";
		String djsn = "";
		String dj_name = "";
		String djlx = "";
		String djposition = "";
		String xmltext = "";
		String designtext = "";
		String userfunc = "";
		String stmptable = "";
		String sAddHtml = "";
		String databasetype = "";
		String version = "";
		String eform_class = "";
		String saveAsTemplate = "";
		String creator_remark = ""; // 描述
		// Starts at "0", may be set from child 15, and is forced to "1" below when the HTML
		// contains a workflow control.
		String hasWorkflowButton = "0"; // 是否插入流程按钮，默认是无
		String ds_ids = ""; // 注入数据源
		String controlManager = ""; // 控件清单管理模块
		String hasOffice = "0"; // 有无WebOffice控件
		String hasUpload = "0"; // 有无文件上传文件
		String hasGaeditor = "0"; // 有无GaEditor控件
		String hasExt = "0"; // 有无Ext页面设计器控件
		String islog = "0"; // 记忆记录的控制
		String isprotect = "0";
		List<String> versions = new ArrayList<String>();
		try {
			// Children are matched by index 0–19; extra children are ignored and missing trailing
			// ones keep their defaults. If `document` is null or unreadable, the exception is
			// logged and the save continues with these defaults.
			Element root = document.getRootElement();
			int count = 0;
			for (Iterator rootIter = root.elementIterator(); rootIter.hasNext();) {
				Element subEle = (Element) rootIter.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					djid = tmpValue;// 原有ID
					logger.info("djid:" + djid);
					break;
				case 1:
					djsn = tmpValue;// tmpID
					logger.info("djsn:" + djsn);
					break;
				case 2:
					dj_name = tmpValue;// djmc
					logger.info("dj_name:" + GBTool.fcTrans(dj_name));
					break;
				case 3:
					djlx = tmpValue;// type
					logger.info("djlx:" + djlx);
					break;
				case 4:
					djposition = tmpValue;// 位置
					break;
				case 5:
					xmltext = tmpValue;// HTML数据
					break;
				case 6:
					designtext = tmpValue;// 设计器数据
					break;
				case 7:
					userfunc = tmpValue;// 用户自定义脚本
					break;
				case 8:
					stmptable = tmpValue;// 要创建的表
					break;
				case 9:
					sAddHtml = tmpValue;// 增加其它HTML
					break;
				case 10:
					databasetype = tmpValue;// 数据库类型
					break;
				case 11:
					version = tmpValue;// 新版本
					// A blank version, or the literal text "undefined" sent by the browser,
					// becomes "1.0" for a first version.
					if (version.length() < 1 || version.equals("undefined")) {
						version = "1.0";// 新表单的版本号为1.0
					}
					break;
				case 12:
					eform_class = tmpValue;// 表单类别
					break;
				case 13:
					saveAsTemplate = tmpValue;// 保存为模板
					break;
				case 14:
					creator_remark = tmpValue;// 表单的描述
					break;
				case 15:
					hasWorkflowButton = tmpValue;// 是否插入流程操作按钮
					break;
				case 16:
					islog = tmpValue;
					break;
				case 17:
					isprotect = tmpValue;
					break;
                case 18:
                    ds_ids = tmpValue;// 注入的数据源
                    break;
                case 19:
                    controlManager = tmpValue;// 控件清单管理
                    break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception e) {
			logger.error("FormDesignBusiness解析document出错！");
			e.printStackTrace();
		}
		// djid is never transcoded; idjid keeps it so the "0" test below can choose between a new
		// form and an existing one.
		String idjid = djid;// 先将原djid保存下来
		// Each text field goes through GBTool.fcTrans before use. The controltype checks below
		// depend on this decoded text.
		djsn = GBTool.fcTrans(djsn);
		dj_name = GBTool.fcTrans(dj_name);
		creator_remark = GBTool.fcTrans(creator_remark);
		djposition = GBTool.fcTrans(djposition);
		xmltext = GBTool.fcTrans(xmltext);
		
		// A match counts only past index 0. These flags go into tb_form and are later read back by
		// savehtml to decide which script libraries the generated page loads.
		if(xmltext.indexOf("controltype=\"upload\"") > 0)
			hasUpload = "1";
		if(xmltext.indexOf("controltype=\"gaEditor\"") > 0)
			hasGaeditor = "1";
		if(xmltext.indexOf("controltype=\"WebOffice\"") > 0)
			hasOffice = "1";
		if(xmltext.indexOf("controltype=\"workflowControl\"") > 0)
			hasWorkflowButton = "1";
		
		// For mysql the texts are spliced into SQL literals by the generic branch below, so
		// backslashes in xmltext are doubled there. Example: `a\b` becomes `a\\b`.
		if (databasetype.equals("mysql")) {
			xmltext = StringTools.replace(xmltext, "\\", "\\\\");// 解决mysql的special字符问题
		}
		
		designtext = GBTool.fcTrans(designtext);

		// The Ext flag is detected in the design text, unlike the other control flags, which come
		// from xmltext.
		if(designtext.indexOf("controltype=\"ExtGrid\"") > 0
				|| designtext.indexOf("controltype=\"ExtUpload\"") > 0
				|| designtext.indexOf("controltype=\"ExtTree\"") > 0)
			hasExt = "1";

		stmptable = GBTool.fcTrans(stmptable);
		userfunc = GBTool.fcTrans(userfunc);
		sAddHtml = GBTool.fcTrans(sAddHtml);
		
		// The user script is wrapped in newlines only for xmltext. Example: userfunc "f();" gives
		// xmltext "<script>\nf();\n</script>…" but designtext "<script>f();</script>…". A blank
		// userfunc gives "<script></script>" in xmltext.
		String tmp_userfunc = userfunc.trim();
		if (tmp_userfunc.length() > 0)
			tmp_userfunc = "\n" + userfunc + "\n";
		xmltext = "<script>" + tmp_userfunc + "</script>" + xmltext + sAddHtml;
		designtext = "<script>" + userfunc + "</script>" + designtext + sAddHtml;
		
		String sTmp = "";

		String strsql = "select djid from FC_BILLZL where djsn='" + djsn
				+ "' and djid <> " + djid;
		String strsql1 = "";
		String strsql_version = "";
		List<String> args = new ArrayList<String>(); // strsql 的参数
		List<String> args1 = new ArrayList<String>(); // strsql1 的参数
		List<String> argsVersion = new ArrayList<String>(); // strsql_version 的参数
		// prepare skips the two text placeholders after this many ordinary arguments. In the
		// insert, dj_name, djlx and djposition fill 1–3, the texts take 4–5, and stmptable goes to
		// 6.
		int textAt = 0; // db2 时 strsql 中 designtext、xmltext 两个参数之前的参数个数
		// This is the id returned to the caller. It is a fresh id for new forms and new versions,
		// the incoming djid for in-place edits, and "0" after any failure.
		String oldid = idjid;
        
		DBConn myCn = new DBConn();
		Connection pConn = myCn.open(EgpManager.getEgpDBName());
		Statement pStmt = null;
		try {
			pStmt = pConn.createStatement();
			logger.info("临时表的建表串:" + stmptable);

			// Table statements are split on ";" and run one by one. Each failure is swallowed so
			// existing tables don't stop the save. They run before auto-commit is turned off, so a
			// later rollback does not undo them.
			if (!stmptable.equals("")) {
				String[] tmp = StringTools.split(stmptable, ";");
				for (int i = 0; i < tmp.length; i++) {
					try {
						pStmt.executeUpdate(tmp[i]);
					} catch (Exception e2) {
					}
				}
			}

			String stmpinsert = "";
			String stmpupdate = "";
			// How the two CLOB texts reach the database depends on the type. Oracle inserts
			// EMPTY_CLOB() and streams the texts in after the row exists. db2 binds them as
			// character streams at two placeholders. Any other type splices the already-wrapped
			// texts into the statement as quoted literals.
			if (databasetype.equals("oracle")) {
				stmpinsert = "EMPTY_CLOB()," + "EMPTY_CLOB(),";
			} else if (databasetype.equals("db2")) {
				stmpinsert = "?,?,";
				stmpupdate = ",designtext=?,xmltext=?";
			} else {
				stmpinsert = "'" + designtext + "','" + xmltext + "',";
				stmpupdate = ",designtext='" + designtext + "',xmltext='"
						+ xmltext + "'";
			}
			
			// Everything from here to the commit forms one transaction, which the Oracle SELECT …
			// FOR UPDATE step also relies on.
			pConn.setAutoCommit(false);
			
			String curID = "1";
			// An incoming djid of "0" means the form has never been saved.
			if (idjid.equals("0")) {
				logger.info("新增表单");
				// The new id is also written as djsn, so a new form's visible number equals its
				// key. A blank or "undefined" name falls back to that id.
				oldid = InstanceIdManager.getUniqueId();
				curID = oldid;
				if (dj_name.length() < 1 || dj_name.equals("undefined"))
					dj_name = curID;
				//用户所见的编号为ID
				strsql = "Insert into FC_BILLZL (djid,djsn,dj_name,djlx,djposition,designtext,xmltext,stmptable) values ("
						+ curID
						+ ",'"
						+ curID// djsn默认与djid(必需唯一)值相同
						+ "',?,?,?," + stmpinsert + "?)";
				// The order must match the placeholders: dj_name, djlx, djposition, then stmptable
				// after the two text slots.
				args = Arrays.asList(dj_name, djlx, djposition, stmptable);
				textAt = 3;

				/*--------这一段是用新的表单ID号来取代code中原有的表单id-----*/
				int startPos = xmltext.indexOf("SKbillsheet");
				// Between the first "SKbillsheet" and the first "contxml", each bare `dj_sn` token
				// becomes `dj_sn="<id>"`. With id 1001, `dj_sn ` turns into `dj_sn="1001" `. If
				// either marker is absent, indexOf returns -1, substring throws, and the whole
				// save rolls back.
				int endPos = xmltext.indexOf("contxml");
				String tmpStr = xmltext.substring(startPos, endPos);
				tmpStr = tmpStr.replace("dj_sn", "dj_sn=\"" + curID + "\"");
				xmltext = xmltext.substring(0, startPos) + tmpStr
						+ xmltext.substring(endPos);

				startPos = designtext.indexOf("SKbillsheet");
				endPos = designtext.indexOf("contxml");
				tmpStr = designtext.substring(startPos, endPos);
				tmpStr = tmpStr.replaceAll("dj_sn", "dj_sn=\"" + curID + "\"");

				designtext = designtext.substring(0, startPos) + tmpStr
						+ designtext.substring(endPos);

				//---------------写日志信息-----
				AccessControl control = AccessControl.getInstance();
				// The audit entry records account, name and user id, e.g. "acct:name[7]", with the
				// client address, after the access check has loaded the user.
				control.checkAccess(req,res);
				String userInfo = control.getUserAttribute("userAccount") + ":" + control.getUserAttribute("userName") + "[" + control.getUserAttribute("userID") + "]";
				String remoteAddr = req.getRemoteAddr();
				String operContent = userInfo + "：新增表单(" + curID + ")操作。";
				String operModule = FORM_MANAGER;
				logMgr.log(userInfo, operContent, operModule, remoteAddr);
				
				// The logged-in account is stored as the version's creator.
				String userName = control.getUserAccount();

                logger.info("表单属性中的 hasWorkflowButton:" + hasWorkflowButton);
                logger.info("表单属性中的 islog：" + islog);
                logger.info("isprotect:" + isprotect);
				// The id is spliced in and the other 14 values are bound in column order.
				// saveAsTemplate fills DJ_MTYPE and hasWorkflowButton fills procattr. PUBLISHSTATE
				// starts at '0'.
				strsql_version = "insert into tb_form(eform_id,djid,"
						+ "remark,dj_ver,dj_name,creator,creattime,PUBLISHSTATE,DJ_MTYPE,procattr,hasoffice,"
						+ "hasupload,hasgaeditor,hasext,ds_ids,DJ_LOG,DJ_PROTECT)" + " values(?,"
						+ curID + ",?,?,?,?,sysdate,'0',?,?,?,?,?,?,?,?,?)";
				argsVersion = Arrays.asList(eform_class, creator_remark, version, dj_name, userName,
						saveAsTemplate, hasWorkflowButton, hasOffice, hasUpload, hasGaeditor, hasExt, ds_ids, islog, isprotect);
			} else {
				logger.info("修改表单");
				// Before anything else, a published ('1') version of this djid is demoted to '2'.
				// This happens on both edit paths, including save-as-new-version.
				if (exists(pConn, "SELECT * FROM tb_form WHERE djid =? AND publishstate = '1'", djid)) {
					// 原有版本为发布版本，更新为普通版本
					executeUpdate(pConn, "UPDATE tb_form SET publishstate = '2' where djid=?", Arrays.asList(djid));
				}
				// 判断原有记录是否存在
				logger.info("select * from tb_form where eform_id='"
						+ eform_class + "' and djid=" + djid + " and dj_ver='"
						+ version + "'");
				// A tb_form row with the same class, djid and version means an in-place edit;
				// otherwise the save becomes a new version with a new id.
				if (exists(pConn, "select * from tb_form where eform_id=? and djid=? and dj_ver=?", eform_class, djid, version)) {
					// 当前版本的记录存在
					if (dj_name.length() < 1 || dj_name.equals("undefined"))
						dj_name = djid;
					// stmpupdate is empty for Oracle, whose texts are streamed later. For db2 it
					// adds two placeholders after dj_name, hence textAt 2: stmptable 1, dj_name 2,
					// texts 3–4, djid 5.
					strsql = "update FC_BILLZL set stmptable=?,dj_name=?"
							+ stmpupdate + " where djid=?";
					args = Arrays.asList(stmptable, dj_name, djid);
					textAt = 2;
					curID = djid;

					// The where clause matches djid only, so these attributes are written to every
					// tb_form row with this djid.
					strsql1 = "update tb_form t set t.dj_name=?,t.remark=?,t.procattr=?,t.hasoffice=?,t.hasupload=?,t.hasgaeditor=?"
							+ ",t.hasext=?,t.ds_ids=?,t.DJ_LOG=?,t.DJ_PROTECT=? where t.djid=?";
					args1 = Arrays.asList(dj_name, creator_remark, hasWorkflowButton, hasOffice, hasUpload,
							hasGaeditor, hasExt, ds_ids, islog, isprotect, djid);
					
					//---------------写日志信息-----
					AccessControl control = AccessControl.getInstance();
					control.checkAccess(req,res);
					String userInfo = control.getUserAttribute("userAccount") + ":" + control.getUserAttribute("userName") + "[" + control.getUserAttribute("userID") + "]";
					String remoteAddr = req.getRemoteAddr();
					String operContent = userInfo + "：对表单(" + djid + ")进行修改操作。";
					String operModule = FORM_MANAGER;
					logMgr.log(userInfo, operContent, operModule, remoteAddr);
					
				} else {
					// 原有版本不存在,说明用户将原有表单另存为新版本表单，需要生成新的ID，保存表单及生成附属表
					oldid = InstanceIdManager.getUniqueId();// 新生成ID
					// This path skips the dj_sn rewrite done for new forms, so the stored texts
					// keep the dj_sn they arrived with.
					curID = oldid;
					if (dj_name.length() < 1 || dj_name.equals("undefined"))
						dj_name = curID;
					strsql = "Insert into FC_BILLZL (djid,djsn,dj_name,djlx,djposition,designtext,xmltext,stmptable) values ("
							+ curID
							+ ",'"
							+ curID
							+ "',?,?,?," + stmpinsert + "?)";
					args = Arrays.asList(dj_name, djlx, djposition, stmptable);
					textAt = 3;
					//---------------写日志信息-----
					AccessControl control = AccessControl.getInstance();
					control.checkAccess(req,res);
					String userInfo = control.getUserAttribute("userAccount") + ":" + control.getUserAttribute("userName") + "[" + control.getUserAttribute("userID") + "]";
					String remoteAddr = req.getRemoteAddr();
					String operContent = userInfo + "：将表单(" + djid + ")进行保存新版本(" + curID + ")操作。";
					String operModule = FORM_MANAGER;
					logMgr.log(userInfo, operContent, operModule, remoteAddr);
					String userName = control.getUserAccount();

					strsql_version = "insert into tb_form(eform_id,djid,"
							+ "remark,dj_ver,dj_name,creator,creattime,PUBLISHSTATE,DJ_MTYPE,procattr,hasoffice,"
							+ "hasupload,hasgaeditor,hasext,ds_ids,DJ_LOG,DJ_PROTECT)"
							+ " values(?," + curID + ",?,?,?,?,sysdate,'0',?,?,?,?,?,?,?,?,?)";
					argsVersion = Arrays.asList(eform_class, creator_remark, version, dj_name, userName,
							saveAsTemplate, hasWorkflowButton, hasOffice, hasUpload, hasGaeditor, hasExt, ds_ids, islog, isprotect);
				}
			}

			WebDesign2 webDesign2 = new WebDesign2();
			// WebDesign2 derives further SQL from the final xmltext and the id. The statements run
			// after the main rows, inside the same transaction.
			List sqlList  = webDesign2.getFormDataStructSql(xmltext,oldid);// 从表单中获取字段名、类型等信息

			logger.info("databasetype:" + databasetype);

			if (databasetype.equals("db2")) {
				// db2 binds the ordinary arguments with a two-slot gap, then fills slots textAt+1
				// and textAt+2 with the design and HTML texts as character streams.
				PreparedStatement ppstmt = prepare(pConn, strsql, args, textAt, 2);
				Reader clobReader = new StringReader(designtext);
				ppstmt
						.setCharacterStream(textAt + 1, clobReader, designtext.length());
				Reader clobReader1 = new StringReader(xmltext);
				ppstmt.setCharacterStream(textAt + 2, clobReader1, xmltext.length());
				ppstmt.execute();
				ppstmt.close();
			} else {
				executeUpdate(pConn, strsql, args);
				logger.info("FormDesignBusiness strsql:" + strsql);
			}
			// strsql1 is set only for in-place edits and strsql_version only when a new row is
			// created, so each runs only on its own path.
			if (!strsql1.equals("")) {
				executeUpdate(pConn, strsql1, args1);
				logger.info("FormDesignBusiness strsql1:" + strsql1);
			}
			if (!strsql_version.equals("")) {
				logger.info("FormDesignBusiness strsql_version:"
						+ strsql_version);
				executeUpdate(pConn, strsql_version, argsVersion);
			}
			// A failure in any derived statement reaches the outer catch and rolls back the form
			// rows as well.
			if (null != sqlList && sqlList.size() > 0) {
				for (int i = 0; i < sqlList.size(); i++) {
					String strsql_dataStru = sqlList.get(i).toString();
					pStmt.executeUpdate(strsql_dataStru);
					logger.info("FormDesignBusiness strsql_dataStru:"
							+ strsql_dataStru);
				}
			}
			// The row is reset to empty CLOBs and locked with FOR UPDATE. Each text is then copied
			// one character at a time through the Oracle CLOB writer. This relies on auto-commit
			// being off and on the Oracle driver's CLOB type.
			if (databasetype.equals("oracle")) {
				pStmt
						.executeUpdate("update FC_BILLZL set designtext=EMPTY_CLOB(),xmltext=EMPTY_CLOB() where djid="
								+ curID);
				pStmt
						.executeQuery("SELECT designtext,xmltext FROM FC_BILLZL WHERE djid="
								+ curID + " FOR UPDATE ");
				ResultSet rsClob = pStmt.getResultSet();
				while (rsClob.next()) {
					CLOB clob = (CLOB) rsClob.getClob("designtext");
					BufferedWriter out = new BufferedWriter(clob
							.getCharacterOutputStream());
					BufferedReader in = new BufferedReader(new StringReader(
							designtext));
					int ch;
					while ((ch = in.read()) != -1) {
						out.write(ch);
					}
					in.close();
					out.close();
					CLOB clob1 = (CLOB) rsClob.getClob("xmltext");
					BufferedWriter out1 = new BufferedWriter(clob1
							.getCharacterOutputStream());
					BufferedReader in1 = new BufferedReader(new StringReader(
							xmltext));
					while ((ch = in1.read()) != -1) {
						out1.write(ch);
					}
					in1.close();
					out1.close();
				}
			}
            pConn.commit();
        } catch (Exception e) {
			// On any failure the message becomes the second part of the result and the id is
			// forced to "0".
			sTmp = e.getMessage();
			oldid = "0";
			e.printStackTrace();
			try {
				pConn.rollback();
			} catch (Exception e2) {
			}
		} finally {
			try {
				// Auto-commit is restored before the statement and connection are closed.
				pConn.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				// If createStatement failed, pStmt is null; the resulting exception is caught and
				// logged here.
				pStmt.close();
			} catch (Exception e) {
				logger.error("关闭数据库状态对象出错");
				logger.error(e.getMessage());
			}

			try {
				pConn.close();
			} catch (Exception e) {
				logger.error("关闭数据库连接出错");
				logger.error(e.getMessage());
			}
		}
		// Example results: "1001," for a successful save, or "0,<exception message>" after a
		// rollback.
		return oldid + "," + sTmp; // 新生或修改后的ID号，错误信息
	}

	/** 预编译语句，依次设置参数，跳过第 textAt 个参数之后的 texts 个问号 */
	private static PreparedStatement prepare(Connection conn, String sql,
			List<String> args, int textAt, int texts) throws SQLException {
		// Arguments are bound as strings in order, skipping `texts` placeholders after the first
		// textAt. With textAt 3 and texts 2, list indexes 0–2 go to slots 1–3 and index 3 goes to
		// slot 6.
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			// With textAt 0 and texts 0, the condition is never true and index i maps to slot
			// i+1+0, i.e. plain sequential binding.
			ps.setString(i < textAt ? i + 1 : i + 1 + texts, args.get(i));
		}
		return ps;
	}

	/** 以参数执行更新语句 */
	private static void executeUpdate(Connection conn, String sql,
			List<String> args) throws SQLException {
		// Used for every parameterized write. The statement is closed even when execution throws.
		PreparedStatement ps = prepare(conn, sql, args, 0, 0);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** 以参数执行查询，返回是否有记录 */
	private static boolean exists(Connection conn, String sql, String... args)
			throws SQLException {
		// Returns true when the query yields at least one row. Closing the statement also closes
		// its result set.
		PreparedStatement ps = prepare(conn, sql, Arrays.asList(args), 0, 0);
		try {
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	/**
	 * Returns the full text of one FC_BILLZL column for one djid. Child 0 names the column and
	 * child 1 gives the djid; child 2 is read but not used. It returns "" when no row matches, the
	 * last row's text if several match, or the exception message on failure.
	 */
	public String loadClob() {
		String strName = "";
		String strid = "";
		String dbName = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			for (Iterator rootIter = root.elementIterator(); rootIter.hasNext();) {
				Element subEle = (Element) rootIter.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					strName = tmpValue;
					break;
				case 1:
					strid = tmpValue;
					break;
				case 2:
					dbName = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception e) {
		}

		String sTmp = "";
		Clob myClob = null;
		Clob myClob1 = null;
		Connection pConn = null;
		DBConn myCn = new DBConn();
		// The connection opens before the column-name check, so the finally block still closes it
		// when validation fails.
		pConn = myCn.open(EgpManager.getEgpDBName());
		PreparedStatement pStmt = null;
		try {
			// A column name can't be a bind parameter, so it is checked against an identifier
			// pattern before being spliced. "xmltext" passes, while "xmltext from t" fails on the
			// spaces.
			if (!isColumnName(strName)) {
				throw new SQLException("invalid column name: " + strName);
			}

			logger.info("select " + strName + " from FC_BILLZL where djid="
					+ strid);
			pStmt = pConn.prepareStatement("select " + strName
					+ " from FC_BILLZL where djid=?");
			pStmt.setString(1, strid);
			ResultSet rsreadclob = pStmt.executeQuery();
			String sTest = "";

			while (rsreadclob.next()) {
				Clob myReadClob = rsreadclob.getClob(strName);
				// The CLOB length is narrowed to int, and getSubString counts from 1, so this
				// copies the whole value.
				int iLen = (int) myReadClob.length();
				sTest = myReadClob.getSubString(1, iLen);
				sTmp = sTest;
			}
			rsreadclob.close();
		} catch (Exception e) {
			e.printStackTrace();
			sTmp = e.getMessage();
		} finally {
			try {
				// When validation throws, pStmt is still null; that exception is caught and logged
				// before the connection is closed.
				pStmt.close();
			} catch (Exception e) {
				logger.error("关闭数据库状态对象出错");
				logger.error(e.getMessage());
			}
			try {
				pConn.close();
			} catch (Exception e) {
				logger.error("关闭数据库连接出错");
				logger.error(e.getMessage());
			}
		}
		return sTmp;

	}

	/**
	 * Allows a leading letter or underscore followed by letters, digits, `_`, `$` or `#`. Null and
	 * the empty string are rejected.
	 */
	private static boolean isColumnName(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_$#]*");
	}

	/**
	 * Always returns the empty string.
	 */
	public String transtext() {
		return "";
	}

	/**
	 * Generates a page file from the posted content and answers in XML. The result is
	 * "<root><no>…</no></root>", holding either savehtml's error or, on success, "djsn.extname",
	 * e.g. "1001.jsp". If savehtml throws, only "<root>" is returned.
	 */
	public String loadhtml(HttpServletRequest req) {
		String htmlContent = "";
		String strdjsn = "";
		String databaseTypeName = "";
		String subPath = "";
		String typePath = "";
		String extname = "";
		String hasExt = "";// 是否包含Ext页面设计器
		String hasWebOffice = "";// 是否包含WebOffice控件
		try {
			// Children are read by position: content, djsn, database type, subPath, typePath,
			// extension, isprotect. The seventh sets the field that savehtml uses to pick its
			// template.
			Element root = document.getRootElement();
			int count = 0;
			for (Iterator rootIter = root.elementIterator(); rootIter.hasNext();) {
				Element subEle = (Element) rootIter.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					htmlContent = tmpValue;// 页面内容
					break;
				case 1:
					strdjsn = tmpValue;// djsn
					break;
				case 2:
					databaseTypeName = tmpValue;// databaseTypeName
					break;
				case 3:
					subPath = tmpValue;// subPath
					break;
				case 4:
					typePath = tmpValue;// typePath
					break;
				case 5:
					extname = tmpValue;// extname
					break;
				case 6:
					isprotect = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		} catch (Exception e) {
		}

		// The transcoded content only reaches the output when the database type is "file";
		// otherwise savehtml reads the text from FC_BILLZL.
		htmlContent = GBTool.fcTrans(htmlContent);
		StringBuffer strR = new StringBuffer();
		strR.append("<root>");

		try {
			String sErr = savehtml(req, strdjsn, databaseTypeName, subPath,
					typePath, extname, htmlContent);
			if (sErr.equals("")) {
				sErr = strdjsn + "." + extname;
			}
			strR.append("<no>" + sErr + "</no></root>");
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}

		return strR.toString();
	}

	/***************************************************************************
	 * 根据当前表单内容生成前台模板文件(html或swf或jsp)
	 * 
	 * @param req
	 *            用户请求对象
	 * @param sTablename
	 *            表单djid
	 * @param databaseTypeName
	 *            数据库类型，即本系统支持的数据库名称
	 * @param subPath
	 *            项目名；如：/demo
	 * @param typePath
	 *            样式类别名称；如：default
	 * @param extname
	 *            文件扩展名，如：html
	 * @param htmlContent
	 *            页面内容
	 * @param isprotect
	 *            为1时使用common/dj.htm模板，否则使用common/dj1.htm
	 */
	public void callSavehtml(HttpServletRequest req, String sTablename,
			String databaseTypeName, String subPath, String typePath,
			String extname, String htmlContent, String isprotect) {
		// savehtml reads the template choice from the field, so the field must be set before the
		// call.
		this.isprotect = isprotect;
		String result = savehtml(req, sTablename, databaseTypeName, subPath,
				typePath, extname, htmlContent);
		if (result == null || "".equals(result)) {
			logger.info("编译" + sTablename + "成功");
		} else {
			logger.info("编译" + sTablename + "失败" + result);
		}
	}

	/**
	 * 根据当前表单内容生成前台模板文件(html或swf或jsp)
	 * 
	 * @param req
	 *            用户请求对象
	 * @param sTablename
	 *            表单djid
	 * @param databaseTypeName
	 *            数据库类型，即本系统支持的数据库名称
	 * @param subPath
	 *            项目名；如：/demo
	 * @param typePath
	 *            样式类别名称；如：default
	 * @param extname
	 *            文件扩展名，如：html
	 * @param htmlContent
	 *            页面内容
	 * @return String 错误信息，为空表示没有错误
	 */
	private String savehtml(HttpServletRequest req, String sTablename,
			String databaseTypeName, String subPath, String typePath,
			String extname, String htmlContent) {
		// The parts written to the page file are bBegin, indj, a generated script block, buf and
		// bEnd. Only buf decides whether the file is written.
		byte[] indj = null;
		String hasExt = "0";
		byte[] buf = null;
		String hasWebOffice = "0";
		byte[] bEnd = null;
		String hasWorkFlow = "0";
		String APP_REAL_PATH = PathTool.ToPhyPath(req, subPath) + "/";
		logger.info("real_path:" + PathTool.ToPhyPath(req, subPath));
		String sErr = "";
		// Template paths sit under "fceform/" of the application's real path. The output is app
		// path + typePath + id + "." + extension, e.g. typePath "ccapp/default/" gives
		// ".../ccapp/default/1001.jsp". typePath is concatenated as is, so it must end with "/".
		String rootPath = APP_REAL_PATH + "fceform/";

		// 写文件信息开始
		String sFileName = APP_REAL_PATH + typePath + sTablename + "."
				+ extname; // 要生成的文件名称

		logger.info("filename:" + sFileName);

		String sBegin = "";// jsp页面声明
		// Only a jsp extension (any case) gets the page directive. It declares GBK, which matches
		// how the template and body bytes are encoded below.
		if (extname.toLowerCase().equals("jsp")) {
			sBegin = "<%@ page contentType=\"text/html; charset=GBK\" %>";
		}
		byte[] bBegin = sBegin.getBytes();

		DBConn myDBConn = new DBConn();

		Connection conn = myDBConn.open(EgpManager.getEgpDBName());

		PreparedStatement pStmt = null;

		try {
			/** 读取公式模板文件 */
			try {
				FileInputStream iStream = null;
				// The template is read whole using available() as the buffer size. Each "~" in it
				// is replaced with the relative path to the fceform directory computed by
				// act_typepath.
				if (isprotect.equals("1")) {
					iStream = new FileInputStream(rootPath + "common/dj.htm");
				} else {
					iStream = new FileInputStream(rootPath + "common/dj1.htm");
				}

				byte[] indj1 = new byte[iStream.available()];
				iStream.read(indj1);
				logger.info("长度:" + indj1.length);
				iStream.close();
				String sFile = new String(indj1);// 转换成字符串
				sFile = StringTools.replace(sFile, "~", act_typepath(subPath,
						typePath));
				// 在此判断字符串中是否需要插入htm的声明
				PreparedDBUtil dBUtil = new PreparedDBUtil();
				// Flags come from the first tb_form row for this djid. When none exists, they keep
				// their "0" defaults and no extra libraries are added.
				dBUtil.preparedSelect("select hasext,hasoffice,procattr from tb_form "
						+ " where djid=?");
				dBUtil.setString(1, sTablename);
				dBUtil.executePrepared(conn);
				// 检查是否存在"流程按钮"和"WebOffice文档控件"
				if (dBUtil.size() > 0) {
					hasExt = dBUtil.getString(0, "hasext");
					hasWebOffice = dBUtil.getString(0, "hasoffice");		
					hasWorkFlow = dBUtil.getString(0, "procattr");
				}

				// 是否使用Ext JavaScript库
				if ("1".equals(hasExt)) {
					// When the form uses Ext controls, the template's "s=0;" marker is replaced
					// with loader calls for the Ext base, full library, Chinese language pack and
					// stylesheet.
					String strExtJsProg = "mtJsFileArray(\"eformsys/fceform/js/Ext/ext-base.js\", true, eppDataWrObj);";
					strExtJsProg += "\n         "
							+ "mtJsFileArray(\"eformsys/fceform/js/Ext/ext-all.js\", true, eppDataWrObj);";
					strExtJsProg += "\n         "
						+ "mtJsFileArray(\"eformsys/fceform/js/Ext/ext-lang-zh_CN.js\", true, eppDataWrObj, \"UTF-8\");";
					strExtJsProg += "\n         "
							+ "mtJsFileArray(\"eformsys/fceform/js/Ext/css/ext-all.css\", true, optmGetUsdatObj());";
					sFile = StringTools.replace(sFile, "s=0;", strExtJsProg);
				} 
				
				// 是否使用WebOffice开发库
				if ("1".equals(hasWebOffice)) {
					// For the WebOffice control, the "s=1;" marker is replaced with its script
					// loader and a JSP include for its event handlers is appended to the template.
					// It therefore lands before the form body in the file.
					sFile = StringTools.replace(sFile, "s=1;", "mtJsFileArray(\"iWebOffice2006/js/iWebOffice2006.js\", true, eppDataWrObj);");// WebOffice文档控件
					sFile += "\n<!-- 提示：以下为WebOffice事件处理代码 -->";
					sFile += "<%@ include file=\"../../../iWebOffice2006/js/iWebOffice2006Event.jsp\"%>";
				}
				
				indj = sFile.getBytes("GBK");
				String sEnd = "\n<div id='grid_tip'></div></body></html>";
				bEnd = sEnd.getBytes();

			} catch (Exception e1) {
				// A template failure records its message but does not stop the database read
				// below.
				sErr = e1.getMessage();
			}

			/** 从数据库中取值 */
			if (databaseTypeName.equals("file")) {
				// In "file" mode the posted content is written directly and nothing is read from
				// FC_BILLZL.
				try {
					buf = htmlContent.getBytes("GBK");
				} catch (Exception e6) {
				}
			} else {
				try {

					// The Oracle path reads xmltext by djsn and reorders it: text between the
					// first "</script>" and "<DIV id=SKbillsheet" comes first, then the user
					// script, then the DOM. For "<script>a</script>X<DIV id=SKbillsheet…>" the
					// output starts "X", then the commented script, then the DIV.
					if (databaseTypeName.equals("oracle")) {
						pStmt = conn
								.prepareStatement("select xmltext from FC_BILLZL where djsn=? ");
						pStmt.setString(1, sTablename);
						pStmt.execute();
						ResultSet rsreadclob = pStmt.getResultSet();
						String sTest = "";
						while (rsreadclob.next()) {
							Clob myReadClob = rsreadclob.getClob("xmltext");
							int iLen = (int) myReadClob.length();
							sTest = myReadClob.getSubString(1, iLen);
							// 针对iWebOffice2006控件版本的处理
							sTest = sTest.replace("7,8,0,4", "<%=iWebOfficeVersion%>");
							// If "</script>" is missing, indexOf gives -1 and pos_script becomes
							// 8. If the SKbillsheet DIV is missing, substring throws and the
							// message becomes the result. The fixed version string was swapped
							// just above for a JSP expression that reads the iWebOfficeVersion
							// variable declared in the script block written later.
							int pos_script = sTest.indexOf("</script>")+9;//拆分出代码(分离dom元素和js代码)
							int pos_jsLib = sTest.indexOf("<DIV id=SKbillsheet");
							String my_script = sTest.substring(0, pos_script);
							my_script += "\n\n" + "<!-- 提示：以下为页面DOM元素内容 -->\n";//分离注释
							my_script = "<!-- 提示：以下为页面自定义JS内容 -->\n" + my_script;

							String my_jsLib = sTest.substring(pos_script, pos_jsLib);
							String my_xmltext = sTest.substring(pos_jsLib);
							// The lazy match ends at the first ";" after "var grid=". replaceAll
							// appends a datachanged handler after every such statement. That
							// handler unticks the header select-all box whenever the grid's data
							// changes.
							String regex = "(var\\s+grid=.+?;)";
							// 数据变化时取消表头全选框的勾选状态
							String replaceMent = "$1\r\n"
								+ "\t\tgrid.getStore().on('datachanged', function() {\r\n"
								+ "\t\tvar hd_checker = grid.getEl().select('div.x-grid3-hd-checker');\r\n"
								+ "\t\tvar hd = hd_checker.first();\r\n"
								+ "\t\tif(hd != null){ \r\n"
								+ "\t\t\thd.removeClass('x-grid3-hd-checker-on');\r\n"
								+ "\t\t}\r\n" + "});\r\n";
							my_xmltext = my_xmltext.replaceAll(regex, replaceMent);
							
							StringBuffer xmlBuffer = new StringBuffer();
							xmlBuffer = xmlBuffer.append(my_jsLib)
											.append(my_script)
											.append(my_xmltext);
							sTest = xmlBuffer.toString();
							
							//隐藏表单
							sTest = sTest.replace("id=SKbillsheet","id=SKbillsheet style=\"visibility:hidden\"");
							// The sheet was just hidden with an inline style, and Ext tooltips are
							// initialised at the start of the _onReady function. Afterwards each
							// pair of single quotes becomes one.
							sTest = sTest.replace("_onReady = function(){","_onReady = function(){ \n Ext.QuickTips.init();");
							sTest = StringTools.replace(sTest, "''", "'");
							buf = sTest.getBytes("GBK");

						}
						rsreadclob.close();
					} else {
						// Other databases take the first matching row's xmltext unchanged. A
						// missing row leaves buf null, so no file is written and the error text is
						// returned.
						String sSql = "select xmltext,djposition from FC_BILLZL where djsn=? ";
						ResultSet rs1 = null;
						pStmt = conn.prepareStatement(sSql);
						pStmt.setString(1, sTablename);
						rs1 = pStmt.executeQuery();
						if (rs1.next()) {
							String s1 = rs1.getString(1);
							buf = s1.getBytes("GBK");
							rs1.close();
						} else {
							sErr = "djsn=" + sTablename + " 的表单的HTML数据不存在!";
						}
					}
				} catch (Exception e3) {
					sErr = e3.getMessage();
				}
			}
			// 取值结束
		} catch (Exception e) {
			sErr = e.getMessage();
		} finally {
			try {
				if (pStmt != null) {
					pStmt.close();
				}
			} catch (SQLException e) {
				pStmt = null;
				logger.error("关闭数据库状态对象出错！");
				e.printStackTrace();
			}
			try {
				// The connection is closed through DBConn, which opened it.
				myDBConn.close();
			} catch (Exception e) {
				myDBConn = null;
				logger.error("关闭数据库连接出错！");
				e.printStackTrace();
			}
		}

		/** 生成表单文件 */
		try {
			// The nested requireInBase calls require typePath's directory to lie inside the web
			// root and the file to lie inside that directory. The checked File is used only to
			// create parent directories; the stream is opened on sFileName.
			if (buf != null) {
				// 生成的文件须位于样式目录之内，样式目录须位于Web根目录之内
				File file = new File(PathTool.requireInBase(PathTool.requireInBase(req.getSession()
						.getServletContext().getRealPath("/"), APP_REAL_PATH + typePath), sFileName));
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				FileOutputStream outputStream = new FileOutputStream(sFileName);

				// File layout, in order: page directive, template, CSS/JS block, form body,
				// closing tags.
				outputStream.write(bBegin);
				outputStream.write(indj);
				// This lookup takes the style folder from the first tb_form row. executePrepared
				// is called without the connection used earlier, which is already closed by now.
				PreparedDBUtil dBUtil = new PreparedDBUtil();
				dBUtil.preparedSelect("select t.cssfolder from tb_form t "
						+ "where t.djid=?");
				dBUtil.setString(1, sTablename);
				dBUtil.executePrepared();
				String cssfolder = "";
				if (dBUtil.size() > 0) {
					cssfolder = dBUtil.getString(0, "cssfolder");
				}
				logger.info("cssfolder:" + cssfolder);
				String cssstr = "\n<!-- 提示：以下为页面的JS&CSS内容 -->\n";
				
				// The scriptlet declares iWebOfficeVersion and the upload mode. In that mode the
				// stylesheet is added as a link element; otherwise it goes through adv_loadjsfile.
				// `appPath` is not declared in this block, so the generated page must provide it.
				cssstr += "<%\n\r String iWebOfficeVersion  = com.meltano.config.ConfigManager.getInstance().getConfigValue(\"iWebOfficeVersion\", \"7,8,0,4\");\n\r";
				cssstr += "String strDgMode = com.meltano.config.ConfigManager.getInstance().getConfigValue(\"file.upload.jsdgmode\");\n\r";
				cssstr += "boolean bDgMode = !((strDgMode == null) || !strDgMode.equals(\"1\"));\n\r%>";
				cssstr += "<script language='javascript'>\n";
				cssstr += "<%if(bDgMode){%>";
				cssstr += "  var myhead = document.getElementsByTagName('head')[0];\n";
				cssstr += "  var mylink = document.createElement(\"link\");\n";
				cssstr += "  mylink.setAttribute(\"type\",\"text/css\");\n";
				cssstr += "  mylink.setAttribute(\"rel\",\"stylesheet\");\n";
				cssstr += "  mylink.setAttribute('href','../../../ccapp/<%=appPath%>/css/" + cssfolder + "/allStyle.css');\n";
				cssstr += "  myhead.appendChild(mylink);\n";
				cssstr += "<%}else{%>";
				cssstr += "  adv_loadjsfile('ccapp/<%=appPath%>/css/"  + cssfolder + "/allStyle.css');\n";
				cssstr += "<%}%>";
				cssstr += "  fcpubdata.creatorStyle='" + cssfolder + "';\n";
				cssstr += "</script>\n";
				
				outputStream.write(cssstr.getBytes("GBK"));
				outputStream.write(buf);// 写入表单的代码
				outputStream.write(bEnd);
				outputStream.close();
			}
		} catch (Exception e5) {
			sErr = e5.getMessage();
		}
		// 生成表单文件完毕
		return sErr;
	}

	/*****************************************************************************
	 * 根据typePath中的深度，生成处理后的相对表单文件(*.htm,*.jsp,*.swf)中JavaScript文件引用目录的相对路径
	 * 
	 * @param subPath
	 *            子项目名称，如：/demo
	 * @param typePath
	 *            存放相对JavaScript目录的相对路径
	 */
	private String act_typepath(String subPath, String typePath) {
		// Builds the relative path from a page in typePath to the fceform directory. typePath is
		// trimmed, lower-cased and normalised to no leading slash and one trailing slash. The
		// fixed location "fceform/dj/" maps straight to "..".
		String basePath = "";
		typePath = typePath.trim();
		typePath = typePath.toLowerCase();
		// An empty typePath makes substring(0, 1) throw.
		if (typePath.substring(0, 1).equals("/")) {
			typePath = typePath.substring(1, typePath.length());
		}
		if (!typePath.substring(typePath.length() - 1, typePath.length())
				.equals("/")) {
			typePath = typePath + "/";
		}
		if (!typePath.equals("fceform/dj/")) {
			int tag = 0; // 文件夹级数
			boolean tagbase = false;
			String[] arr = StringTools.split(typePath,"/");
			// The last split element is skipped, and "." or empty segments are ignored. Each other
			// segment adds "../". A leading ".." sets tagbase, and each later ".." is counted in
			// tag.
			for (int i = 0; i < arr.length - 1; i++) {
				if (!arr[i].equals(".") && !arr[i].equals("")) {
					if (arr[i].equals("..")) {
						if (i == 0) {
							tagbase = true; // 激活
						} else {
							tag++; // 累加
						}

					} else {
						basePath = basePath + "../";
					}
				}
			}
			for (int i = 0; i < tag; i++) {
				// Each counted ".." removes one "../" only while more than one is left. For
				// "../../" (length 6) it becomes "../", which is then kept because its length is
				// 3.
				if (basePath.length() > 3) { // 去掉一级"../"
					basePath = basePath.substring(3, basePath.length());
				}
			}
			// A leading ".." appends the project name without its first character, e.g. "/demo"
			// adds "demo/".
			if (tagbase) {
				basePath = basePath + subPath.substring(1, subPath.length())
						+ "/";
			}
			basePath = basePath + "fceform";
		} else {
			basePath = "..";
		}
		return basePath;
	}

	/**
	 * 生成自动化表单的设计器保存功能
	 */
	public String saveFormDraw() {
		// Builds a list page and a detail page design from a data-source design and the form
		// options. It inserts an FC_BILLZL row and a tb_form row for each page shown and writes
		// only the designtext CLOB. It returns "true", or "false" after any failure.
		boolean isShowList = false;// 是否显示主表信息
		boolean isShowDetail = false;// 是否显示从表信息
		// The result stays "true" unless a catch below sets it to "false".
		String isSuccess = "true";// 数据库数据创建是否成功

		String ds_design = "";// 数据源
		String ds_run = "";// 运行数据源
		String listPageDjid = "";// 主表单编号
		String listPageName = "";// 主表单名称
		String queryField = "";// 查询字段
		String[] queryFields = null;// 查询字段
		String addFun = "";// 增加功能
		String alterFun = "";// 修改功能
		String delFun = "";// 删除功能
		String detailPageDjid = "";// 从表单编号
		String detailPageName = "";// 从表单名称

		String showField = "";// 显示字段
		String[] showFields = null;// 显示字段

		String formatxml = "";
		List fieldsList = new ArrayList();// 表字段信息列表

		String formRet = "";// 表单属性
		String eform_class = "";// 表单类别
		String listPage_design = "";// 主表设计html文本
		String detailPage_design = "";// 从表设计html文本
		String listOpenSql = "";// 主表数据源
		String detailOpenSql = "";// 从表数据源
		String detail_ds_design = "";// 数据源

		String primaryKey = "";// 数据表的主键
		String primaryKeyType = "";// 数据表的主键类型
		String djlx = "ZW";// 表单类型
		// One fixed window-settings string is stored as djposition for both generated pages.
		String djposition = "200,100,900,700,undefined,不带工具栏,修改,当前窗口";
		String creator_remark = "";// 描述
		String version = "1.0";
		String stmptable = "";

		// The access check must run first so that the creator account is available for the tb_form
		// rows.
		AccessControl control = AccessControl.getInstance();
		control.checkAccess(req,res);
		String creator = control.getUserAccount();
		
		// ----------------------------主表生成语句------------------------------

		listPageDjid = InstanceIdManager.getUniqueId();
		// One buffer is filled for each page; each is turned into a string only when that page is
		// enabled.
		StringBuffer list_template_design = new StringBuffer();// 主表html语句
		StringBuffer detail_template_design = new StringBuffer();// 从表html语句

		// Children by position: design data source, run data source, the options list, query
		// fields, show fields, form class and the list page's open SQL. ds_run is read but not
		// used further.
		try {
			Element root = document.getRootElement();
			int count = 0;
			for (Iterator rootIter = root.elementIterator(); rootIter.hasNext();) {
				Element subEle = (Element) rootIter.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					ds_design = tmpValue;
					ds_design = GBTool.fcTrans(ds_design);
					logger.info("ds_design:" + ds_design);
					break;
				case 1:
					ds_run = tmpValue;
					ds_run = GBTool.fcTrans(ds_run);
					break;
				case 2:
					formRet = tmpValue;// hasShowList,hasShowDetail,listPageName,addFun,alterFun,delFun,detailPageName
					formRet = GBTool.fcTrans(formRet);
					logger.info("formRet:" + formRet);
					break;
				case 3:
					queryField = tmpValue;// queryField
					logger.info("queryField:" + queryField);
					break;
				case 4:
					showField = tmpValue;// showField
					logger.info("showField:" + showField);
					break;
				case 5:
					eform_class = tmpValue;// eform_class
					break;
				case 6:
					listOpenSql = tmpValue;// listOpenSql
					break;
				default:
					break;
				}
				count++;
			}
			// The options list needs at least seven comma-separated entries. Fewer makes the
			// indexing throw, which returns "false". Only the exact value "是" enables the list,
			// the detail page, or a function.
			String[] temp = formRet.split(",");
			isShowList = "是".trim().equals(temp[0]);
			isShowDetail = "是".trim().equals(temp[1]);
			listPageName = temp[2];
			addFun = temp[3];
			alterFun = temp[4];
			delFun = temp[5];
			detailPageName = temp[6];
			// The detail id is generated even when no detail page is built; the list id was
			// generated before parsing.
			detailPageDjid = InstanceIdManager.getUniqueId();

			// The list is split only when a comma appears after index 0. "a,b" gives two fields; a
			// single name such as "a" stays in the string and is handled by the single-field
			// branches.
			if (!"".equals(showField) && showField.indexOf(",") > 0) {
				showFields = showField.split(",");
			}

			if (!"".equals(queryField) && queryField.indexOf(",") > 0) {
				queryFields = queryField.split(",");
			}

			// Cuts out the "<root>…</root>" block, with 7 being the length of "</root>". If either
			// tag is missing, substring throws and the method returns "false".
			formatxml = ds_design.substring(ds_design.indexOf("<root>"),
					ds_design.indexOf("</root>") + 7);
			Document document1 = DocumentHelper.parseText(formatxml);
			Element root1 = document1.getRootElement();// 获取根节点

			// Each child is one field whose sub-elements are read by position. It yields the
			// string "name,display,visible,pk,type", and later lookups split it on commas and read
			// index 1 for the label and index 4 for the type.
			for (Iterator rootIter = root1.elementIterator(); rootIter.hasNext();) {// 遍历所有数据表信息
				Element subEle = (Element) rootIter.next();
				int attrCount = 0;
				String fieldname = "";
				String displayname = "";
				String visible = "";
				String primarykey = "";
				String fieldtype = "";

				for (Iterator fieldIter = subEle.elementIterator(); fieldIter
						.hasNext();) {// 遍历表字段信息
					Element subEle2 = (Element) fieldIter.next();
					String tmpValue = subEle2.getText();
					switch (attrCount) {
					case 0:
						fieldname = tmpValue; // 数据字段名称
						break;
					case 1:
						displayname = tmpValue;// 中文名称
						break;
					case 2:
						fieldtype = tmpValue;// 字段类型
						break;
					case 9:
						visible = tmpValue;// 可见性
						break;
					// For a field flagged "是", the name becomes the key and its type gets a code:
					// 字符 → s, 整数/实数 → i, 日期 → t, anything else → o. When several fields are
					// flagged, the last one wins.
					case 14:
						primarykey = tmpValue;// 是否为主键
						if (primarykey.equals("是")) {
							primaryKey = fieldname;
							if (fieldtype.equals("字符"))
								primaryKeyType = "s";
							else if (fieldtype.equals("整数")
									|| fieldtype.equals("实数"))
								primaryKeyType = "i";
							else if (fieldtype.equals("日期"))
								primaryKeyType = "t";
							else
								primaryKeyType = "o";
						}
						break;
					default:
						break;
					}
					attrCount++;
				}
				// 将字段数据信息保存到内部list对象中：字段名,中文名,可见性,是否主键,字段类型
				fieldsList.add(fieldname + "," + displayname + "," + visible
						+ "," + primarykey + "," + fieldtype);
			}

			// The script block defines three functions: creator_query builds a where clause from
			// the query inputs, creator_opendj opens the detail page and reloads, and
			// creator_reset clears the inputs.
			if (isShowList) {// 需要动态生成主表界面
				list_template_design
						.append("<script>/*added by dev.one in 2008-10-03\r\n"
								+ "表单自动化生成的表单需要用到的函数，用于查询\r\n" + "*/\r\n");
				list_template_design.append("function creator_query(obj_ds){\r\n");
				list_template_design.append("    var texts = document.all;\r\n");
				list_template_design.append("    var condition = \"\";\r\n");
				list_template_design
						.append("    for(var i = 0;i < texts.length;i++){\r\n");
				list_template_design
						.append("        if(texts[i].id.substring(0,8)=='cc_text_'){\r\n");
				// Input ids are "cc_text_" + type code + "_" + field. For "cc_text_s_NAME",
				// character 8 is 's' and the name starts at 10. A value v then becomes "NAME like
				// '%v%'". Code 'i' gives "NAME = v" and any other code gives "NAME = 'v'".
				list_template_design
						.append("            var fieldtype = texts[i].id.substring(8,9);\r\n");
				list_template_design
						.append("            var fieldname = texts[i].id.substring(10);\r\n");
				list_template_design
						.append("            if(texts[i].value.trim().length > 0){       \r\n");
				list_template_design
						.append("                var op = \" = '\";\r\n");
				list_template_design.append("                var end = \"'\";\r\n");
				list_template_design
						.append("                if(fieldtype=='s'){\r\n");
				list_template_design
						.append("                    op = \" like '%\";\r\n");
				list_template_design
						.append("                    end = \"%'\";    \r\n");
				list_template_design
						.append("                }else if(fieldtype=='i'){\r\n");
				list_template_design.append("                    op = \" = \";\r\n");
				list_template_design.append("                    end = \"\";\r\n");
				list_template_design.append("                }\r\n");

				list_template_design
						.append("                var temp = fieldname + op + texts[i].value + end; \r\n");
				list_template_design
						.append("                if(condition.length <= 1){\r\n");
				list_template_design
						.append("                    condition +=temp;\r\n");
				list_template_design.append("                }else{\r\n");
				list_template_design
						.append("                    condition+=\" and \"+ temp;\r\n");
				list_template_design.append("                }    \r\n");
				list_template_design.append("            }\r\n");
				list_template_design.append("        } \r\n");
				list_template_design.append("    }\r\n");
				list_template_design.append("    var sql = \"\";\r\n");
				list_template_design
						.append("    if(obj_ds.ccTempSql==undefined){\r\n");
				list_template_design
						.append("        obj_ds.ccTempSql = obj_ds.opensql;\r\n");
				list_template_design.append("    }\r\n");
				list_template_design.append("    sql = obj_ds.ccTempSql;\r\n");
				list_template_design
						.append("    if(!IsSpace(sql) && condition.length > 1){\r\n");
				list_template_design
						.append("        if( sql.indexOf(\" where \") > 0){\r\n");
				list_template_design
						.append("            sql += \" and \" + condition;\r\n");
				list_template_design.append("        }else {\r\n");
				list_template_design
						.append("            sql += \" where \" + condition;\r\n");
				list_template_design.append("        }\r\n");
				list_template_design.append("    }\r\n");
				list_template_design.append("    //alert(sql);\r\n");
				list_template_design.append("    obj_ds.Open(sql);\r\n");
				list_template_design.append("}\r\n");
				list_template_design
						.append("/*added by dev.one in 2008-10-03\r\n"
								+ "表单自动化生成的表单需要用到的函数，用于打开详细页面。有新增，修改，展现三种\r\n"
								+ "*/\r\n");
				list_template_design
						.append("function creator_opendj(djid,obj_ds,optype,title){\r\n");
				list_template_design
						.append("    DjOpen(djid,obj_ds,optype,'有模式窗口','直接',title);\r\n");
				list_template_design
						.append("    obj_ds.Open(obj_ds.opensql);\r\n");
				list_template_design.append("}\r\n");
				list_template_design
						.append("/*added by dev.one in 2008-10-04\r\n"
								+ "表单查询字段的重置\r\n" + "*/\r\n");
				list_template_design.append("function creator_reset(){\r\n");
				list_template_design
						.append("     var texts = document.all;\r\n");
				list_template_design.append("     var condition = \"\";\r\n");
				list_template_design
						.append("     for(var i = 0;i < texts.length;i++){\r\n");
				list_template_design
						.append("         if(texts[i].id.substring(0,8)=='cc_text_'){\r\n");
				list_template_design.append("             texts[i].value = \"\";\r\n");
				list_template_design.append("         }\r\n");
				list_template_design.append("     }\r\n");
				list_template_design.append("}\r\n");
				list_template_design.append("</script>");

				// The root sheet DIV carries a fixed control registry and tab order for grid10 and
				// dataset1. Only class, caption and dj_sn vary; dj_sn is the list page id.
				list_template_design
						.append("<DIV oncontrolselect=controlselect() id=SKbillsheet contentEditable=true jslib=\"fcopendj.js&#13;&#10;fcsavedj.js&#13;&#10;fcselfuse.js&#13;&#10;fcbasecont.js&#13;&#10;fcother.js&#13;&#10;selectdate.js&#13;&#10;~userfunc.js\" creatorType=\""
								+ eform_class
								+ "\" type=\"ZW\" contxml=\"<root><div><id>div4</id><id>div5</id><id>div7</id></div><button><id>button5</id><id>button4</id><id>button6</id><id>button7</id></button><text><id>text3</id><id>text4</id><id>text5</id><id>text6</id><id>text7</id><id>text8</id><id>text9</id><id>text10</id></text><grid><id>grid10</id></grid><dataset><id>dataset1</id></dataset></root>\" center=\"居中\" controlno=\"SKButton:0;SKDBedit:0;checkbox:0;label:0;radio:0;listbox:0;textarea:0;combobox:0;password:0;upload:0;SKDBtext:0;chart:0;dbimg:0;img:2;SKBILLgrid:0;shape:0;tab:0;div:7;DsMain_field:0;a:0;button:7;text:0;hr:0;checkboxlist:0;radiolist:0;dropdownlist:0;grid:10;dataset:4;spin:0;excel:0;tree:0;ebshow:0;creatorSubForm:0;creator_div:0\" billtaborder=\"<root><taborder>text3</taborder><taborder>text4</taborder><taborder>text5</taborder><taborder>text6</taborder><taborder>text7</taborder><taborder>text8</taborder><taborder>text9</taborder><taborder>text10</taborder><taborder>button4</taborder><taborder>button5</taborder><taborder>button6</taborder><taborder>button7</taborder><taborder>grid10</taborder></root>\" creator_pagination=\"grid10,dataset1,5;\" version=\"1.0\" idtype=\"1\" OtherSave=\"否\" isfile=\"否\" posheight=\"600\" poswidth=\"800\" postop posleft isprotect=\"是\" islog=\"否\" creator_office_isBindForm=\"否\" creator_showAlert=\"是\" creator_elementAuthoritySwitch=\"否\" hasWorkflowButton=\"否\" creator_remark entertype=\"修改\" window=\"当前窗口\" BLONclose=\"UnLoadWebOffice();\" BLONopen=\"setAuthority();\" keyfield codeheader=\"BBB\" mkbh caption=\""
								+ listPageName
								+ "\" dj_sn=\""
								+ listPageDjid
								+ "\" toolbar=\"不带工具栏\" unselectable=\"on\">&nbsp; ");
				list_template_design
						.append("<DIV onmove=move() oncontrolselect=controlselect() id=div4 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"BORDER-RIGHT: black 1px solid; PADDING-RIGHT: 10px; BORDER-TOP: black 1px solid; OVERFLOW-Y: hidden; PADDING-LEFT: 10px; LEFT: 190px; OVERFLOW-X: hidden; PADDING-BOTTOM: 10px; OVERFLOW: auto; BORDER-LEFT: black 1px solid; WIDTH: 700px; PADDING-TOP: 10px; BORDER-BOTTOM: black 1px solid; POSITION: absolute; TOP: 69px; HEIGHT: 195px; BACKGROUND-COLOR: #ebeae8\" onmovestart=moveStart() ; HEIGHT: 196px? NotBg=\"是\" controltype=\"div\">");
				list_template_design.append("<TABLE width=\"100%\"><CAPTION>"
						+ listPageName + "</CAPTION><TBODY>");

				// Query fields are laid out two per row: an even index opens a row and an odd one
				// closes it. With three fields, the rows are f0 f1, then f2 plus an empty pair.
				if (queryFields != null) { // 主表查询
					for (int queryIdx = 0; queryIdx < queryFields.length; queryIdx++) {
						String chinaName = "";
						String fieldType = "";
						// A name not found in the field list leaves both the label and the type
						// code empty.
						for (int j = 0; j < fieldsList.size(); j++) {// 取查询字段对应的中文名称
							String field = (String) fieldsList.get(j);
							if (field.split(",")[0]
									.equals(queryFields[queryIdx])) {
								chinaName = field.split(",")[1];
								fieldType = field.split(",")[4];
								if (fieldType.equals("字符")) {
									fieldType = "s";
								} else if (fieldType.equals("整数")
										|| fieldType.equals("实数")) {
									fieldType = "i";
								} else if (fieldType.equals("日期")) {
									fieldType = "t";
								} else {
									fieldType = "o";
								}
							}
						}

						if (queryIdx % 2 == 0) {// 如果为新行，在每行开始处添加:
							list_template_design.append("<TR>");
						}
						list_template_design
								.append("<TD>")
								.append(
										"<DIV onmove=move() oncontrolselect=controlselect() id=cc_label_")
								.append(fieldType)
								.append("_")
								.append(queryFields[queryIdx])
								.append(
										" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 32px; WIDTH: 65px; POSITION: static; TOP: 49px; HEIGHT: 15px\" onmovestart=moveStart() noWrap controltype=\"label\" value=\"label1\" NotBg=\"否\">")
								.append(chinaName).append("</DIV>")
								.append(
										"</TD><TD><INPUT onmove=move() oncontrolselect=controlselect() id=cc_text_")
								.append(fieldType)
								.append("_")
								.append(queryFields[queryIdx])
								.append(
										" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 0px; WIDTH: 150px; POSITION: static; TOP: 0px; HEIGHT: 20px\" onmovestart=moveStart() controltype=\"text\" ")
								.append(">").append("</TD>");
						if (queryIdx % 2 == 1) {// 新一行的结束
							list_template_design.append("</TR>");
						}
					}
					if (queryFields.length % 2 == 1) {// 主表字段生成数为奇数，补齐最后一行
						list_template_design.append("<TD></TD><TD></TD></TR>");
					}
				} else if (!"".equals(queryField)) {
					// A single query field gets one row of its own, using the same id scheme as
					// the multi-field loop.
					String chinaName = "";
					String fieldType = "";
					for (int j = 0; j < fieldsList.size(); j++) {// 取查询字段对应的中文名称
						String field = (String) fieldsList.get(j);
						if (field.split(",")[0].equals(queryField)) {
							chinaName = field.split(",")[1];
							fieldType = field.split(",")[4];

							if (fieldType.equals("字符")) {
								fieldType = "s";
							} else if (fieldType.equals("整数")
									|| fieldType.equals("实数")) {
								fieldType = "i";
							} else if (fieldType.equals("日期")) {
								fieldType = "t";
							} else {
								fieldType = "o";
							}
						}
					}

					list_template_design.append("<TR>");
					list_template_design
							.append("<TD>")
							.append(
									"<DIV onmove=move() oncontrolselect=controlselect() id=cc_label_")
							.append(fieldType)
							.append("_")
							.append(queryField)
							.append(
									" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 32px; WIDTH: 65px; POSITION: static; TOP: 49px; HEIGHT: 15px\" onmovestart=moveStart() noWrap controltype=\"label\" value=\"label1\" NotBg=\"否\">")
							.append(chinaName).append("</DIV>")
							.append(
									"</TD><TD><INPUT onmove=move() oncontrolselect=controlselect() id=cc_text_")
							.append(fieldType)
							.append("_")
							.append(queryField)
							.append(
									" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 0px; WIDTH: 150px; POSITION: static; TOP: 0px; HEIGHT: 20px\" onmovestart=moveStart() controltype=\"text\" ")
							.append(">").append("</TD>");
					list_template_design.append("</TR>");
				}
				list_template_design.append("</TBODY></TABLE>");// 主表TABLE结束
				list_template_design
						.append(
								"<BUTTON onmove=move() oncontrolselect=controlselect() id=button8 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 365px; WIDTH: 86px; POSITION: absolute; TOP: 140px; HEIGHT: 25px\" onmovestart=moveStart() controltype=\"button\" fc_onclick='bill_onclick(\"creator_reset()\")' dropstyle=\"否\">重置</BUTTON>")
						.append(
								"<BUTTON onmove=move() oncontrolselect=controlselect() id=button9 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 234px; WIDTH: 86px; POSITION: absolute; TOP: 140px; HEIGHT: 25px\" onmovestart=moveStart() controltype=\"button\" fc_onclick='bill_onclick(\"creator_query(dataset1)\")' dropstyle=\"否\">查询</BUTTON>");
				list_template_design.append("</DIV>");// 主表div结束

				list_template_design
						.append("<DIV onmove=move() oncontrolselect=controlselect() id=div5 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"BORDER-RIGHT: black 1px solid; BORDER-TOP: black 1px solid; OVERFLOW-Y: hidden; LEFT: 190px; OVERFLOW-X: hidden; OVERFLOW: auto; BORDER-LEFT: black 1px solid; WIDTH: 700px; BORDER-BOTTOM: black 1px solid; POSITION: absolute; TOP: 266px; HEIGHT: 437px; BACKGROUND-COLOR: #ffffff\" onmovestart=moveStart() NotBg=\"否\" controltype=\"div\">");
				// The add and edit buttons appear only when a detail page is generated, because
				// they open it by its id in add ('新增') or edit ('修改') mode.
				if (addFun.equals("是") && isShowDetail)// 主表功能之增加
					list_template_design
							.append(
									"<BUTTON onmove=move() oncontrolselect=controlselect() id=button5 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 446px; WIDTH: 75px; POSITION: absolute; TOP: 1px; HEIGHT: 25px\" onmovestart=moveStart() controltype=\"button\" dropstyle=\"否\" fc_onclick=\"bill_onclick(&quot;creator_opendj('")
							.append(detailPageDjid)
							.append(
									"',dataset1,'新增','添加记录')&quot;)\">新增</BUTTON> ");
				list_template_design.append("&nbsp;</DIV>");// 主表div结束

				list_template_design
						.append("<DIV onmove=move() oncontrolselect=controlselect() id=div7 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"BORDER-RIGHT: 0px; BORDER-TOP: 0px; OVERFLOW-Y: hidden; LEFT: 192px; OVERFLOW-X: hidden; OVERFLOW: auto; BORDER-LEFT: 0px; WIDTH: 689px; BORDER-BOTTOM: 0px; POSITION: absolute; TOP: 302px; HEIGHT: 392px; BACKGROUND-COLOR: #ffffff\" onmovestart=moveStart() NotBg=\"否\" controltype=\"div\">&nbsp; ");
				list_template_design
						.append("<DIV style=\"LEFT: 233px; WIDTH: 300px; POSITION: absolute; TOP: 295px; HEIGHT: 50px\" name=\"Ctrlgrid10\"><INPUT id=firstpagegrid10 onclick=\"buttonevent('grid10','firstpage')\" type=button value=首页><INPUT id=prevpagegrid10 onclick=\"buttonevent('grid10','prevpage')\" type=button value=上一页><INPUT id=nextpagegrid10 onclick=\"buttonevent('grid10','nextpage')\" type=button value=下一页><INPUT id=lastpagegrid10 onclick=\"buttonevent('grid10','lastpage')\" type=button value=尾页><BUTTON style=\"BORDER-RIGHT: medium none; BORDER-TOP: medium none; BORDER-LEFT: medium none; BORDER-BOTTOM: medium none; BACKGROUND-COLOR: #ffffff\" ? value=\"\"><DIV id=pageInfogrid10></DIV></BUTTON></DIV>");
				// A placeholder image stands in for the grid in the designer. It is bound to
				// dataset1 and paged 10 rows at a time, with the pager DIV above it driving the
				// page buttons.
				list_template_design
						.append(
								"<IMG id=grid10 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() style=\"LEFT: 0px; WIDTH: 692px; POSITION: static; TOP: 34px; HEIGHT: 256px\" onmovestart=moveStart() src=\"../../fceform/images/ef_designer_webgrid.gif\" controltype=\"grid\" crosstabsql cavg=\"否\" cmax=\"否\" cmin=\"否\" csum=\"否\" ccount=\"否\" ravg=\"否\" rmax=\"否\" rmin=\"否\" rsum=\"否\" rcount=\"否\" coltitle rowtitle crosstabformat crosstabsumtype crosstabdatatype crosstabtitle iscrosstab=\"否\" bodyrows=\"-1\" bodyrowheight=\"-1\" usertitlehtml titlerows usertitle=\"否\" titlerowheight autosize=\"否\" hideHscroll=\"否\" hideVscroll=\"否\" SetRowHeight=\"是\" autoheight=\"否\" autowidth=\"否\" autoappend=\"否\" canselect=\"是\" readonly=\"否\" visible=\"是\" ispage=\"是\" pagesize=\"10\" dataset=\"dataset1\">");

				list_template_design.append("</DIV>");// 主表div结束

				if (alterFun.equals("是") && isShowDetail)// 主表功能之修改
					list_template_design
							.append(
									"<BUTTON onmove=move() oncontrolselect=controlselect() id=button6 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 712px; WIDTH: 75px; POSITION: absolute; TOP: 268px; HEIGHT: 25px\" onmovestart=moveStart() controltype=\"button\" dropstyle=\"否\" fc_onclick=\"bill_onclick(&quot;creator_opendj('")
							.append(detailPageDjid)
							.append(
									"',dataset1,'修改','修改记录')&quot;)\">修改</BUTTON>");
				// Delete works on the grid's dataset directly, so it does not need the detail
				// page.
				if (delFun.equals("是"))// 主表功能之删除
					list_template_design
							.append(
									"<BUTTON onmove=move() oncontrolselect=controlselect() id=button7 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 789px; WIDTH: 75px; POSITION: absolute; TOP: 268px; HEIGHT: 25px\" onmovestart=moveStart() controltype=\"button\" dropstyle=\"否\" fc_onclick='bill_onclick(\"DelGridRow(dataset1)\")'>删除</BUTTON>");

				// The data-source design is embedded in the list page so dataset1 exists when the
				// page runs.
				list_template_design.append(ds_design).append("</DIV>");
				
				// 主表生成结束
				listPage_design = list_template_design.toString();// 保存生成的html语句
			}
			// -------------从表生成语句----------------------------
			if (isShowDetail) {
				// 从表以查询中参数为主键，生成实例

				detail_template_design.append("<script></script>");
				// The detail sheet uses the detail id as dj_sn and registers four texts, one
				// textarea and five buttons.
				detail_template_design
						.append("<DIV oncontrolselect=controlselect() id=SKbillsheet contentEditable=true jslib=\"fcopendj.js&#13;&#10;fcsavedj.js&#13;&#10;fcselfuse.js&#13;&#10;fcbasecont.js&#13;&#10;fcother.js&#13;&#10;selectdate.js&#13;&#10;~userfunc.js\" creatorType=\""
								+ eform_class
								+ "\" type=\"ZW\" unselectable=\"on\" toolbar=\"不带工具栏\" dj_sn=\""
								+ detailPageDjid
								+ "\" caption=\""
								+ detailPageName
								+ "\" mkbh codeheader=\"BBB\" keyfield BLONopen=\"setAuthority();\" BLONclose=\"UnLoadWebOffice();\" window=\"当前窗口\" entertype=\"修改\" creator_remark hasWorkflowButton=\"否\" creator_elementAuthoritySwitch=\"否\" creator_showAlert=\"是\" creator_office_isBindForm=\"否\" islog=\"否\" isprotect=\"是\" posleft postop poswidth posheight isfile=\"否\" OtherSave=\"否\" idtype=\"1\" version=\"1.0\" creator_pagination billtaborder=\"<root><taborder>text3</taborder><taborder>text4</taborder><taborder>text5</taborder><taborder>text6</taborder><taborder>text7</taborder><taborder>text8</taborder><taborder>text9</taborder><taborder>text10</taborder><taborder>button3</taborder><taborder>button5</taborder></root>\" controlno=\"SKButton:0;SKDBedit:0;checkbox:0;label:0;radio:0;listbox:0;textarea:1;combobox:0;password:0;upload:0;SKDBtext:0;chart:0;dbimg:0;img:0;SKBILLgrid:0;shape:0;tab:0;div:1;DsMain_field:0;a:0;button:5;text:4;hr:0;checkboxlist:0;radiolist:0;dropdownlist:0;grid:0;dataset:0;spin:0;excel:0;tree:0;ebshow:0;creatorSubForm:0;creator_div:0\" contxml=\"<root><div><id>div1</id></div><button><id>button3</id><id>button5</id></button><text><id>text3</id><id>text4</id><id>text5</id><id>text6</id><id>text7</id><id>text8</id><id>text9</id><id>text10</id></text></root>\">");
				detail_template_design
						.append("<DIV onmove=move() oncontrolselect=controlselect() id=div1 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"BORDER-RIGHT: 0px; PADDING-RIGHT: 10px; BORDER-TOP: 0px; OVERFLOW-Y: hidden; PADDING-LEFT: 10px; LEFT: 141px; OVERFLOW-X: hidden; PADDING-BOTTOM: 10px; OVERFLOW: auto; BORDER-LEFT: 0px; WIDTH: 700px; PADDING-TOP: 10px; BORDER-BOTTOM: 0px; POSITION: absolute; TOP: 145px; HEIGHT: 191px; BACKGROUND-COLOR: #ebeae8\" onmovestart=moveStart() NotBg=\"否\" controltype=\"div\">");
				detail_template_design.append("<TABLE width=\"100%\"><CAPTION>"
						+ detailPageName + "</CAPTION><TBODY>");
				// Detail inputs are bound to dataset1 by field name. Their ids are
				// "cc_text_<field>" with no type code, because the detail page runs no query
				// builder.
				if (showFields != null) { // 从表展现
					for (int showIdx = 0; showIdx < showFields.length; showIdx++) {
						String chinaName = "";
						for (int j = 0; j < fieldsList.size(); j++) {// 取展现字段对应的中文名称
							String field = (String) fieldsList.get(j);
							if (field.split(",")[0]
									.equals(showFields[showIdx])) {
								chinaName = field.split(",")[1];
							}
						}

						if (showIdx % 2 == 0) {// 如果为新行，在每行开始处添加:
							detail_template_design.append("<TR>");
						}
						detail_template_design
								.append("<TD>")
								.append(
										"<DIV onmove=move() oncontrolselect=controlselect() id=cc_label_")
								.append(showFields[showIdx])
								.append(
										" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 32px; WIDTH: 65px; POSITION: static; TOP: 49px; HEIGHT: 15px\" onmovestart=moveStart() noWrap controltype=\"label\" value=\"label1\" NotBg=\"否\">")
								.append(chinaName).append("</DIV>")
								.append(
										"</TD><TD><INPUT onmove=move() oncontrolselect=controlselect() id=cc_text_")
								.append(showFields[showIdx])
								.append(
										" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 0px; WIDTH: 150px; POSITION: static; TOP: 0px; HEIGHT: 20px\" onmovestart=moveStart() controltype=\"text\" ")
								.append("china=\"").append(chinaName).append(
										"\" dataset=\"dataset1\" field=\"")
								.append(showFields[showIdx]).append("\">")
								.append("</TD>");
						if (showIdx % 2 == 1) {// 新一行的结束
							detail_template_design.append("</TR>");
						}
					}
					if (showFields.length % 2 == 1) {// 从表字段生成数为奇数，补齐最后一行
						detail_template_design
								.append("<TD></TD><TD></TD></TR>");
					}
				} else if (!"".equals(showField)) {
					// In the single-field layout, the label id is fixed at "cc_label_1" and shows
					// the raw field name, while the input id is "creator_text_<field>".
					String chinaName = "";
					for (int j = 0; j < fieldsList.size(); j++) {// 取查询字段对应的中文名称
						String field = (String) fieldsList.get(j);
						if (field.split(",")[0].equals(showField)) {
							chinaName = field.split(",")[1];
						}
					}

					detail_template_design.append("<TR>");
					detail_template_design
							.append("<TD>")
							.append(
									"<DIV onmove=move() oncontrolselect=controlselect() id=cc_label_")
							.append("1")
							.append(
									" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 32px; WIDTH: 65px; POSITION: static; TOP: 49px; HEIGHT: 15px\" onmovestart=moveStart() noWrap controltype=\"label\" value=\"label1\" NotBg=\"否\">")
							.append(showField).append("</DIV>")
							.append(
									"</TD><TD><INPUT onmove=move() oncontrolselect=controlselect() id=creator_text_")
							.append(showField)
							.append(
									" onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 0px; WIDTH: 150px; POSITION: static; TOP: 0px; HEIGHT: 20px\" onmovestart=moveStart() controltype=\"text\" ")
							.append("china=\"").append(chinaName).append(
									"\" dataset=\"dataset1\" field=\"").append(
									showField).append("\">").append("</TD>");
					detail_template_design.append("</TR>");
				}
				detail_template_design.append("</TBODY></TABLE>");// 从表TABLE结束
				detail_template_design
						.append(
								"<BUTTON class=button onmove=move() oncontrolselect=controlselect() id=creator_button2 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 290px; POSITION: absolute; TOP: 135px\" onmovestart=moveStart() controltype=\"button\" dropstyle=\"否\" fc_onclick='bill_onclick(\"DjSaveShow();CloseBill();\")'>保存</BUTTON>")
						.append(
								"<BUTTON class=button onmove=move() oncontrolselect=controlselect() id=creator_button1 onresizeend=resizeEnd() onresizestart=resizeStart() onmoveend=moveEnd() onresize=resize() style=\"LEFT: 340px; POSITION: absolute; TOP: 135px\" onmovestart=moveStart() controltype=\"button\"  fc_onclick='bill_onclick(\"CloseBill()\")' dropstyle=\"否\">关闭</BUTTON>");
				detail_template_design.append("</DIV>");// 从表div结束

				// 从表生成结束
				String condition = "";// 生成条件的串
				// With a list page, the detail data source is filtered by the key using a value
				// from the list's current row. For a character key ID the filter is " where ID
				// like :pubDataSet.ID"; for a number it uses "=". Date, other or missing keys add
				// no filter.
				if (isShowList) {// 如果有主表，根据主表主键类型生成查询条件
					if (primaryKeyType.equals("s")) {// 主键字段为字符型
						condition = " where " + primaryKey
								+ " like :pubDataSet." + primaryKey;
					} else if (primaryKeyType.equals("i")) {// 主键字段为整型
						condition = " where " + primaryKey + " = :pubDataSet."
								+ primaryKey;
					}
				}
				if (condition.length() > 0) {
					detailOpenSql = listOpenSql + condition;
				} else {
					detailOpenSql = listOpenSql;
				}
				// The detail data source is the list design with its open SQL text replaced by the
				// filtered SQL.
				detail_ds_design = ds_design
						.replace(listOpenSql, detailOpenSql);
				detail_template_design.append(detail_ds_design).append("</DIV>");// 从表div结束
				detailPage_design = detail_template_design.toString();
			}

			/**
			 * ***********************数据库操作***************************************
			 */
			String strsql = "Insert into FC_BILLZL (djid,djsn,dj_name,djlx,djposition,designtext,xmltext,stmptable) values ("
					+ listPageDjid
					+ ",'"
					+ listPageDjid
					+ "',?,?,?,EMPTY_CLOB(),EMPTY_CLOB(),?)";
			// Both pages use their id for djid and djsn and start with empty CLOBs; xmltext is
			// never filled here. The tb_form rows carry no control flags and start unpublished
			// ('0').
			String strsql_version = "insert into tb_form(eform_id,djid,"
					+ "remark,dj_ver,dj_name,creator,creattime,PUBLISHSTATE)"
					+ " values(?," + listPageDjid + ",?,?,?,?,sysdate,'0')";
			String strsql2 = "Insert into FC_BILLZL (djid,djsn,dj_name,djlx,djposition,designtext,xmltext,stmptable) values ("
					+ detailPageDjid
					+ ",'"
					+ detailPageDjid
					+ "',?,?,?,EMPTY_CLOB(),EMPTY_CLOB(),?)";
			String strsql2_version = "insert into tb_form(eform_id,djid,"
					+ "remark,dj_ver,dj_name,creator,creattime,PUBLISHSTATE)"
					+ " values(?," + detailPageDjid + ",?,?,?,?,sysdate,'0')";
			// 保存语句生成结束

			DBConn myCn = new DBConn();
			Connection pConn = myCn.open(EgpManager.getEgpDBName());
			Statement pStmt = null;
			try {
				// Both pages are saved in one transaction. SQL and I/O errors roll it back, while
				// other exceptions go to the outer catch.
				pConn.setAutoCommit(false);
				pStmt = pConn.createStatement();
				// As in designdjsave, designtext is reset, locked with FOR UPDATE and streamed in
				// one character at a time through the Oracle CLOB writer.
				if (isShowList) {
					executeUpdate(pConn, strsql, Arrays.asList(listPageName, djlx, djposition, stmptable));
					executeUpdate(pConn, strsql_version, Arrays.asList(eform_class, creator_remark, version, listPageName, creator));
					pStmt
							.executeUpdate("update FC_BILLZL set designtext=EMPTY_CLOB() where djid="
									+ listPageDjid);
					pStmt
							.executeQuery("SELECT designtext FROM FC_BILLZL WHERE djid="
									+ listPageDjid + " FOR UPDATE ");
					ResultSet rsClob = pStmt.getResultSet();
					while (rsClob.next()) {
						CLOB clob = (CLOB) rsClob.getClob("designtext");
						BufferedWriter out = new BufferedWriter(clob
								.getCharacterOutputStream());
						BufferedReader in = new BufferedReader(
								new StringReader(listPage_design));
						int ch;
						while ((ch = in.read()) != -1) {
							out.write(ch);
						}
						in.close();
						out.close();
					}
				}
				if (isShowDetail) {
					executeUpdate(pConn, strsql2, Arrays.asList(detailPageName, djlx, djposition, stmptable));
					executeUpdate(pConn, strsql2_version, Arrays.asList(eform_class, creator_remark, version, detailPageName, creator));
					pStmt
							.executeUpdate("update FC_BILLZL set designtext=EMPTY_CLOB() where djid="
									+ detailPageDjid);
					pStmt
							.executeQuery("SELECT designtext FROM FC_BILLZL WHERE djid="
									+ detailPageDjid + " FOR UPDATE ");
					ResultSet rsClob2 = pStmt.getResultSet();
					while (rsClob2.next()) {
						CLOB clob = (CLOB) rsClob2.getClob("designtext");
						BufferedWriter out = new BufferedWriter(clob
								.getCharacterOutputStream());
						BufferedReader in = new BufferedReader(
								new StringReader(detailPage_design));
						int ch;
						while ((ch = in.read()) != -1) {
							out.write(ch);
						}
						in.close();
						out.close();
					}
				}
				pConn.commit();
			} catch (SQLException e) {
				isSuccess = "false";
				try {
					pConn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} catch (IOException e2) {
				isSuccess = "false";
				try {
					pConn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e2.printStackTrace();
			} finally {
				try {
					pConn.setAutoCommit(true);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				try {
					pStmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				try {
					pConn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Errors during parsing, page building or any other uncaught step end here, and no
			// database write has happened yet.
			isSuccess = "false";
			logger.error("自动化表单绘制保存出错！");
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 生成离线html
	 */
	public String GenerateHtml() {

		// Writes two static files for one form: a frame page from a template and a content page
		// containing the stored HTML. The djid node is read outside any try, so a missing node
		// throws straight to the caller.
		Element root = document.getRootElement();
		String djid = root.selectSingleNode("djid").getText();
		String filename = djid + ".htm";
		String subfilename = djid + "_1.htm";
		File framefile = null;
		File subfile = null;
		Connection pConn = null;
		PreparedStatement pStmt = null;
		String htmltop = "";
		// 获取表单框架
		try {
			// 通用关于项目路径的写法
			File htmlTopFile = new File(getClass()
					.getClassLoader().getResource("").getPath().replaceAll(
							"%20", " ")
					+ "../../eformsys/fceform/htm/datatop.html");

			// The frame template sits two levels above the classpath root, with "%20" turned back
			// into spaces. It is read line by line, adding "\n" to each. Any failure returns the
			// failure message before the database is touched.
			BufferedReader br = new BufferedReader(new FileReader(htmlTopFile));
			String temp = "";
			while ((temp = br.readLine()) != null)
				htmltop += temp + "\n";
		} catch (Exception e) {
			return "保存离线文件失败!";
		}
		// 获取表单
		try {
			// Both files must resolve inside the htm directory. For djid 1001 they are 1001.htm
			// (frame) and 1001_1.htm (content).
			String htmPath = getClass().getClassLoader().getResource("")
					.getPath().replaceAll("%20", " ")
					+ "../../eformsys/fceform/htm/";
			// 离线文件须位于htm目录之内
			framefile = new File(PathTool.requireInBase(htmPath, htmPath + filename));
			subfile = new File(PathTool.requireInBase(htmPath, htmPath + subfilename));

			// Old files are removed only when the frame file exists. Both are then created empty
			// before the database read.
			if (framefile.exists()) {
				framefile.delete();
				subfile.delete();
			}
			framefile.createNewFile();
			subfile.createNewFile();

			DBConn myCn = new DBConn();
			pConn = myCn.open(EgpManager.getEgpDBName());

			pStmt = pConn
					.prepareStatement("select XMLTEXT from fc_billzl t where t.djid=?"); // 从数据中获取控件前台数据HTML
			pStmt.setString(1, djid);
			ResultSet rs = pStmt.executeQuery();

			String html = "<html><head><STYLE> </STYLE></head>";

			// The content page loads the form runtime scripts and takes its form number and
			// request from the parent frame before the stored body.
			html += "<script>var pubdjbh=parent.sOpenDjNo;var pubEdit=false;var pubDataSet=null;var pubRequest=parent.oRequest;var pubEformEnterStatus='OK';pub_djhtm();</script>";
			html += "<script src='../../fceform/js/fcpub.js'></script>";
			html += "<script src='../../fceform/js/fcrundj.js'></script>";
			html += "<script src='../../fceform/js/tabpane.js'></script>";
			html += "<script src='../../fceform/js/ccpub.js'></script>";
			html += "<script src='../../fceform/js/ccapp_pub.js'></script>";
			html += "<script src='../../../public/gaeditor.js'></script>";
			html += "<body onload='pub_window_onload()'>";
			// Only the first row's XMLTEXT is used. With no row, the page has an empty body.
			if (rs.next()) {
				html += rs.getString("XMLTEXT");
			}
			html += "</body></html>";

			BufferedWriter output = new BufferedWriter(new FileWriter(framefile));
			// "$instead" in the frame template is replaced with the content file's name, so the
			// frame loads 1001_1.htm.
			output.write(htmltop.replace("$instead", subfilename));
			output.close();

			BufferedWriter suboutput = new BufferedWriter(new FileWriter(subfile));
			suboutput.write(html);
			suboutput.close();

			pStmt.close();
			// hashtm is set to 1 to record that offline files exist for this djid.
			pStmt = pConn
					.prepareStatement("update tb_form t set t.hashtm = 1 where t.djid=?");
			pStmt.setString(1, djid);
			pStmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return "保存离线文件失败!";
		} finally {
			try {
				// If the failure happened before the connection opened, pConn is null and this
				// exception is silently ignored.
				pConn.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				pStmt.close();
			} catch (Exception e) {
				logger.error("关闭数据库状态对象出错");
				logger.error(e.getMessage());
			}
			try {
				pConn.close();
			} catch (Exception e) {
				logger.error("关闭数据库连接出错");
				logger.error(e.getMessage());
			}
		}

		// Success is reported only after both files are written and tb_form is updated.
		return "保存离线文件成功!";
	}

	/**
	 * Runs the same positional parsing on a fixed three-element sample and logs each child's text.
	 */
	public static void main(String[] args) {
		String formRet = "<root><a>fsdf</a><b>dfsf</b><c>cccc</c></root>";
		try {
			Document document = DocumentHelper.parseText(formRet);
			Element root = document.getRootElement();
			int myCount = 0;

			String listPageName = "";// 主表单名称
			String addFun = "";// 增加功能
			String alterFun = "";// 修改功能
			String delFun = "";// 删除功能
			String detailPageName = "";// 从表单名称
			for (Iterator rootIter = root.elementIterator(); rootIter.hasNext();) {
				Element subEle = (Element) rootIter.next();
				String tmpValue = subEle.getText();
				switch (myCount) {
				case 0:
					listPageName = tmpValue;
					break;
				case 1:
					addFun = tmpValue;
					break;
				case 2:
					alterFun = tmpValue;
					break;
				case 3:
					delFun = tmpValue;
					break;
				case 4:
					detailPageName = tmpValue;
					break;
				default:
					break;
				}
				myCount++;
				logger.info(tmpValue);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

}
