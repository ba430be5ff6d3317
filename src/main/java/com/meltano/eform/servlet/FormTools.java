/*
 * Administers electronic forms held in tb_form and its related tables. The request parameter op
 * picks one of these actions: delete forms, delete form classes, publish or unpublish a form,
 * batch-publish by class tree, or return a form's design source. Most actions print their returned
 * message straight to the response. Publishing scans each form's stored body text
 * (fc_billzl.xmltext) through getManagedControl to set four control flags on tb_form before
 * marking it published. Bulk deletion and unpublishing first refuse forms bound to a workflow
 * through the optional jaweManager provider or referenced by a module; bulk deletion also refuses
 * published forms. These multi-step writes run with their operation-log entry inside one
 * transaction. getControlList and getContXml cut individual control markup out of the body text by
 * plain string search.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.report.ext.GBTool;
import com.meltano.epp.menuconfigure.EppModuleManager;
import com.meltano.security.AccessControl;
import com.meltano.spi.api.JaweManager;
import com.meltano.sysmgrcore.manager.LogManager;
import com.meltano.sysmgrcore.manager.SecurityDatabase;
import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.orm.transaction.TransactionException;
import com.frameworkset.orm.transaction.TransactionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.RollbackException;

import oracle.sql.CLOB;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.frameworkset.spi.BaseSPIManager;

public class FormTools extends HttpServlet {

	private static Logger logger = Logger.getLogger(FormTools.class.getName());

	// 转义单引号，用于拼接到SQL字符串常量中
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; commons-lang replace returns null for null input.
		return StringUtils.replace(value, "'", "''");
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {

		res.setContentType(GBTool.resEncode);
		PrintWriter out = res.getWriter();
		// defaultString turns a missing parameter into "", so the equals chain below never sees
		// null and an unknown op prints nothing.
		String op = StringUtils.defaultString(req.getParameter("op"));
		String djid = StringUtils.defaultString(req.getParameter("djid"));
		AccessControl control = AccessControl.getInstance();
		// Access is checked before any user attribute is read for the log fields below.
		control.checkAccess(req, res);
		//日志记录变量：
		String userInfo = null; //用户  工号：姓名：id
		String remoteAddr = null;//远程Ip地址
		String appId = null;//待删除记录相关应用id
		//日志记录变量的赋值部分：
		userInfo = control.getUserAttribute("userAccount") 
						+ ":" + control.getUserAttribute("userName") 
						+ "[" + control.getUserAttribute("userID") + "]";
		remoteAddr = req.getRemoteAddr();

		logger.info("op:" + op);
		logger.info("op: "+op);

		if (op.equals("formDelete")) {

			out.print(formDelete(djid));

		} else if (op.equals("deleteForms")) {
			
			out.print(deleteForms(djid, userInfo, appId, remoteAddr));
			
		} else if (op.equals("classDelete")) {

			out.print(classDelete(req.getParameter("ec_id"), req, res));

		} else if (op.equals("publishForm")) {

			out.print(publishForm(djid, control.getUserAccount(), remoteAddr));

		} else if (op.equals("cancelPublish")) {

			out.print(cancelPublishForm(djid, appId, userInfo, remoteAddr, req, res));
			
		} else if (op.equals("getFormDesigntext")) {
			
			out.print(getFormDesigntext(djid));
			
		} else if (op.equals("publishFormBat")) {
			String eformClassId = StringUtils.defaultString(req.getParameter("eformClassId"));
			String recursion = StringUtils.defaultString(req.getParameter("recursion"));
			boolean isRecursion = false;
			// Only the exact string "true" enables recursion into sub-classes; any other value,
			// including "", means just the named class.
			if("true".equals(recursion)){
				isRecursion = true;
			}
			
			boolean isSuccess = publishFormBat(eformClassId,isRecursion,control.getUserAccount());
			if(isSuccess){
				out.print("批量发布成功！");
				//日志记录
				LogManager logMgr = SecurityDatabase.getLogManager();
				String operContent = control.getUserAttribute("userAccount") + "：对业务类别"+eformClassId+"下的表单进行批量发布操作";
				String operModule = "表单管理";
				try {
					logMgr.log(userInfo, operContent, operModule, remoteAddr);
				} catch (Exception e) {
					System.out.println("FormTools 表单批量发布-日志记录失败");
				}
			}else{
				out.print("批量发布失败！");
			}	
		}
	}

	/**
	 * Removes the tb_form row for one djid without the published, workflow or module checks that
	 * deleteForms performs, and leaves the detail tables untouched.
	 */
	public String formDelete(String djid) {
		String tmp = "";

		// Null or empty input returns the "nothing selected" message without touching the
		// database.
		if (djid == null || djid.length() < 1) {
			tmp = "没有选择任何记录！！";
			return tmp;
		}

		// Oracle accepts DELETE without FROM, so this removes the matching tb_form row.
		String sql = "delete tb_form where djid='" + escapeSql(djid) + "'";
		logger.info(sql);

		DBUtil dbUtil = new DBUtil();
		try {
			dbUtil.executeDelete(sql);
			tmp = "删除成功";
		} catch (SQLException e) {
			tmp = "删除失败";
			e.printStackTrace();
		}

		return tmp;
	}


	/**
	 * djids is a comma-separated id list. The method checks, in order, for published forms,
	 * workflow bindings and module references, returning at the first problem found. Only then
	 * does it delete from five tables in one transaction.
	 */
	public String deleteForms(
			String djids, String userInfo, String appId, String remoteAddr) {
		
		String tmp = "";
		// split drops trailing empty strings, so "12,15," yields ["12","15"].
		String[] djid = djids.trim().split(",");
		// 日志记录的变量
		String logDjidStr = null;
		// Strips one trailing comma for the log text only, e.g. "12,15," becomes "12,15".
		if(djids.endsWith(",")){
			logDjidStr = djids.substring( 0, (djids.length() - 1));
		}else{
			logDjidStr = djids;
		}
		
		if (djid.length < 1) {
			tmp = "没有选择任何记录！！";
			return tmp;
		}

		String delStr = "";
		
		// Builds a quoted IN list, e.g. ["12","15"] gives '12','15' with no comma after the last
		// item.
		for (int i = 0; i < djid.length; i++) {
			if (i < djid.length - 1) {
				delStr += "'" + escapeSql(djid[i]) + "',";
			} else {
				delStr += "'" + escapeSql(djid[i]) + "'";
			}
		}
		
		//判断是否存在已发布的表单，存在则不允许删除
		String sqlstr ="select * from tb_form t where t.publishstate='1' and t.djid in (" + delStr + ")";
		logger.info("FormTools sqlstr:" + sqlstr);
		DBUtil dbUtil = new DBUtil();
		try{
			dbUtil.executeSelect(sqlstr);
			// Any published row among the selected ids blocks the whole deletion.
			if (dbUtil.size() > 0) {
				tmp = "已发布的表单不能删除，请重新选择！";
				return tmp;
			}
		}catch(SQLException e){
			tmp= "删除失败！";
			e.printStackTrace();
		}
		
		// 判断表单是否已被流程或模块引用
		JaweManager jaweManager = null;
		// The workflow provider is optional; if the lookup fails jaweManager stays null and the
		// binding check is skipped entirely.
		try {
			jaweManager = (JaweManager) BaseSPIManager
					.getProvider("jaweManager");
		} catch (Exception e) {
			logger.info("jaweManager接口的实现类未找到!");
		}
		if (jaweManager != null) {
			String djNamesBinded = "";
			for (int i = 0; i < djid.length; i++) {
				if (jaweManager.isFormBinded(djid[i])) {
					DBUtil dBUtil = new DBUtil();
					try {
						dBUtil.executeSelect("SELECT * FROM tb_form WHERE djid = '"
								+ escapeSql(djid[i]) + "'");
						if (dBUtil != null && dBUtil.size() > 0) {
							djNamesBinded += "、"
									+ dBUtil.getString(0, "dj_name");
						}
					} catch (SQLException e) {
						tmp = "删除失败！";
						e.printStackTrace();
						return tmp;
					}
				}
			}
			if (!(djNamesBinded.length() == 0)) {
				djNamesBinded = djNamesBinded.substring(1);
				tmp = "表单[ " + djNamesBinded + " ]已绑定到流程，删除失败！";
				return tmp;
			}
		}

    	EppModuleManager obj = new EppModuleManager();
    	String djNamesRef = "";
    	for (int i = 0; i < djid.length; i++) {
    		// Asks the module manager whether appId refers to this form id under the "eform" type;
    		// matching forms are collected by name the same way as bound ones.
    		if(obj.isIdEquals(appId, djid[i], "eform")) {
    			DBUtil dBUtil = new DBUtil();
    			try {
    				dBUtil.executeSelect("SELECT * FROM tb_form WHERE djid = '"
    						+ escapeSql(djid[i]) + "'");
    				if (dBUtil != null && dBUtil.size() > 0) {
    					djNamesRef += "、"+ dBUtil.getString(0, "dj_name");
    				}
				} catch (SQLException e) {
					tmp = "删除失败！";
					e.printStackTrace();
					return tmp;
				}
           	}
            	
        }
        if (!(djNamesRef.length() == 0)) {
        	djNamesRef = djNamesRef.substring(1);
        	tmp = "表单[ " + djNamesRef + " ]已被模块引用，删除失败！";
			return tmp;
		}
		
		String sql_form = "delete tb_form where djid in (" + delStr + ")";
		String sql_ctrlattr = "delete from td_form_ctrlattr where djid in (" + delStr + ")";
		String sql_perattr = "delete from td_form_perattr where djid in (" + delStr + ")";
		String sql_datastru = "delete from tb_form_datastru where djid in (" + delStr+ ")";
		String sql_fc_billzl = "delete from fc_billzl where djid in (" + delStr+ ")";
		
		// The detail-table rows keyed by djid, the tb_form row, the fc_billzl row and the log
		// entry are all inside one transaction. A failure anywhere, including in the log write,
		// rolls every delete back.
		TransactionManager tm = new TransactionManager();
		try {
			tm.begin();
			dbUtil.executeDelete(sql_ctrlattr);
			dbUtil.executeDelete(sql_perattr);
			dbUtil.executeDelete(sql_datastru);
			dbUtil.executeDelete(sql_form);
			dbUtil.executeDelete(sql_fc_billzl);
			logger.info(sql_ctrlattr);
			logger.info(sql_perattr);
			logger.info(sql_datastru);
			logger.info(sql_form);
			logger.info(sql_fc_billzl);
			//日志记录：
	    	LogManager logMgr = SecurityDatabase.getLogManager();
	    		//操作内容
	    	String operContent = userInfo + "：对表单"+ logDjidStr + "进行删除操作";
	    		//操作的模块名称
	    	String operModule = "表单管理";
			logMgr.log(userInfo, operContent, operModule, remoteAddr);
			tm.commit();
			tmp = "删除成功！";
		} catch (TransactionException e1) {
			tmp = "删除失败！";
			try {
				tm.rollback();
			} catch (RollbackException e) {
				e.printStackTrace();
			}
			e1.printStackTrace();
		} catch (Exception e) {
			tmp = "删除失败！";
			try {
				tm.rollback();
			} catch (RollbackException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

		return tmp;
	}

	/**
	 * Deletes form classes, but only those belonging to the current system id taken from the
	 * access control, so classes of other systems with the same ec_id are untouched.
	 */
	public String classDelete(String ec_id, HttpServletRequest request,
			HttpServletResponse response) {
		String tmp = "";

		AccessControl control = AccessControl.getInstance();
		control.checkAccess(request, response);
		String app_id = "";

		app_id = control.getCurrentSystemID();

		String[] ids = ec_id.trim().split(",");
		String delId = "";
		// Default statement for a single id; it is replaced below when more than one id was sent.
		String sql = "delete tb_form_class where app_id='" + app_id
				+ "' and ec_id='" + escapeSql(ids[0]) + "'";

		for (int i = 0; i < ids.length; i++) {
			// Empty pieces are skipped, so "3,,5" gives the list '3','5' rather than an empty
			// quoted entry.
			if (ids[i] != null && ids[i].length() > 0) {
				if (i < ids.length - 1) {
					delId += "'" + escapeSql(ids[i]) + "',";
				} else {
					delId += "'" + escapeSql(ids[i]) + "'";
				}
			}
		}
		// With several ids the statement switches to an IN list, e.g. "3,5" deletes ec_id in
		// ('3','5').
		if (ids.length > 1) {
			sql = "delete tb_form_class where app_id='" + app_id
					+ "' and ec_id in(" + delId + ")";
		}
		logger.info(sql);

		DBUtil dbUtil = new DBUtil();
		try {
			dbUtil.executeDelete(sql);
			tmp = "删除成功";
		} catch (SQLException e) {
			tmp = "删除失败";
			e.printStackTrace();
		}

		return tmp;
	}

	/**
	 * Uses one JDBC connection for both reading the body text and the updates, so the flag scan
	 * and the writes share a session.
	 */
	public String publishForm(String djid, String userAccount, String remoteAddr) {
		String tmp = "";
		// 添加发布时需要根据是否包含四类控件修改表字段
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBUtil.getConection();
			String[] hasControls = getManagedControl(djid, conn);
			String hasUpload = hasControls[0];
			String hasOffice = hasControls[1];
			String hasGaeditor = hasControls[2];
			String hasWorkflowButton = hasControls[3];
			String validateFlag = hasControls[4];// 标识获取是否包含四类控件的方法是否执行成功

			// validateFlag "0" means the body text row or its SKbillsheet marker was not found.
			// Nothing is written in that case, and the finally block still closes the connection.
			if ("0".equals(validateFlag)) {
				tmp = "发布失败！";
				return tmp;
			}
			// Manual commit mode makes the flag update and the status update commit or roll back
			// together.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			// The flag values are "0" or "1" from getManagedControl and are placed unquoted as
			// numbers.
			String update_ctrl_sql = "update tb_form t set t.hasoffice="
					+ hasOffice + ",t.hasupload=" + hasUpload
					+ ",t.hasgaeditor=" + hasGaeditor + ",t.procattr="
					+ hasWorkflowButton + " where t.djid='" + escapeSql(djid) + "'";
			// sysdate is Oracle's current date-time, so the publish time comes from the database
			// server.
			String update_status_sql = "update tb_form set publishstate='1',publishtime=sysdate,publisher='"
					+ escapeSql(userAccount) + "' where djid='" + escapeSql(djid) + "'";
			stmt.executeUpdate(update_ctrl_sql);
			stmt.executeUpdate(update_status_sql);
			logger.info(update_ctrl_sql);
			logger.info(update_status_sql);
			//日志记录：
	    	LogManager logMgr = SecurityDatabase.getLogManager();
	    		//操作内容
	    	String operContent = userAccount + "：对表单"+ djid + "进行发布操作";
	    		//操作的模块名称
	    	String operModule = "表单管理";
			logMgr.log(userAccount, operContent, operModule, remoteAddr);
			conn.commit();
			tmp = "发布成功！！";
		} catch (SQLException e) {
			tmp = "发布失败！！";
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			// For non-SQL failures the exception message itself is returned to the client instead
			// of the fixed failure text.
			tmp = e.getMessage();
			try {
				conn.rollback();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			// Auto-commit is restored before the statement and connection are closed; each close
			// has its own try so one failure does not stop the next.
			try {
				if (conn != null) {
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				logger.info("关闭状态对象出错。");
				logger.info(e.getMessage());
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.info("关闭连接时出错。");
				logger.info(e.getMessage());
			}
		}
		return tmp;
	}

	/**
	 * Unpublishes a single form after the same workflow-binding and module-reference checks used
	 * by deleteForms, but without the published-state check. It clears publisher and publishtime
	 * together with resetting publishstate to '0'.
	 */
	public String cancelPublishForm(
			String djid, String appId, String userInfo, String remoteAddr, HttpServletRequest request,
			HttpServletResponse response) {
		String tmp = "";
		AccessControl control = AccessControl.getInstance();
		control.checkAccess(request, response);
		DBUtil dbUtil = new DBUtil();
		TransactionManager tm = new TransactionManager();
		// 判断表单是否已被流程或模块引用
		JaweManager jaweManager = null;
		try {
			jaweManager = (JaweManager) BaseSPIManager
					.getProvider("jaweManager");
		} catch (Exception e) {
			logger.info("jaweManager接口的实现类未找到!");
		}
		String djNameBinded = "";
		if (jaweManager != null) {
			// Unlike deleteForms, the name is appended without a separator because only one form
			// is checked.
			if (jaweManager.isFormBinded(djid)) {
				DBUtil dBUtil = new DBUtil();
				try {
					dBUtil.executeSelect("SELECT * FROM tb_form WHERE djid = '"
							+ escapeSql(djid) + "'");
					if (dBUtil != null && dBUtil.size() > 0) {
						djNameBinded += dBUtil.getString(0,
								"dj_name");
					}
				} catch (SQLException e) {
					tmp = "取消发布失败！";
					e.printStackTrace();
					return tmp;
				}
			}
			if (!(djNameBinded.length() == 0)) {
				tmp = "表单[ " + djNameBinded + " ]已绑定到流程，取消发布失败！";
				return tmp;
			}
		}

    	EppModuleManager obj = new EppModuleManager();
    	String djNamesRef = "";
    	if(obj.isIdEquals(appId, djid, "eform")) {
			DBUtil dBUtil = new DBUtil();
			try {
				dBUtil.executeSelect("SELECT * FROM tb_form WHERE djid = '"
						+ escapeSql(djid) + "'");
				if (dBUtil != null && dBUtil.size() > 0) {
					djNamesRef += dBUtil.getString(0, "dj_name");
				}
			} catch (SQLException e) {
				tmp = "取消发布失败！";
				e.printStackTrace();
				return tmp;
			}
       	}
        if (!(djNamesRef.length() == 0)) {
        	tmp = "表单[ " + djNamesRef + " ]已被模块引用，取消发布失败！";
			return tmp;
		}
        
		String sql1 = "update tb_form set publishstate='0',publisher='',publishtime='' where djid = '"
				+ escapeSql(djid) + "'";
		logger.info(sql1);

		try {
			// The reset and its log entry share one transaction, so a failed log write leaves the
			// form published.
			tm.begin();
			dbUtil.executeUpdate(sql1);
			//日志记录：
	    	LogManager logMgr = SecurityDatabase.getLogManager();
	    		//操作内容
	    	String operContent = userInfo + "：对表单"+ djid + "进行取消发布操作";
	    		//操作的模块名称
	    	String operModule = "表单管理";
			logMgr.log(userInfo, operContent, operModule, remoteAddr);
			tm.commit();

			tmp = "成功取消发布！";
		} catch (TransactionException e) {
			tmp = "取消发布失败！";
			e.printStackTrace();
			try {
				tm.rollback();
			} catch (RollbackException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			tmp = "取消发布失败！";
			try {
				tm.rollback();
			} catch (RollbackException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

		return tmp;
	}

	/**
	 * 判断当前表单是否包含四类控件
	 * 
	 * @param djid 表单ID
	 * @param con 数据库连接
	 * @return 第一位为附件(upload) 第二位为电子印章(WebOffice) 第三位为控件包(gaEditor)
	 *         第四位为按钮(workflowControl) 第五位标识是否成功获取
	 */
	public static String[] getManagedControl(String djid, Connection con) {
		// All four flags and validateFlag start at "0". A missing fc_billzl row, text without the
		// SKbillsheet marker, or any exception therefore returns an all-"0" array that callers
		// read as failure.
		List contList = new ArrayList();
		String hasGaeditor = "0";
		String hasOffice = "0";
		String hasUpload = "0";
		String hasWorkflowButton = "0";
		String validateFlag = "0";
		String xmltext = "";
		String sql_select = "select xmltext from fc_billzl t where t.djid='"
				+ escapeSql(djid) + "'";
		logger.debug(sql_select);
		try {
			DBUtil dbUtil = new DBUtil();
			dbUtil.executeSelect(sql_select, con);
			if (dbUtil.size() > 0) {
				xmltext = dbUtil.getString(0, "xmltext");
				if (!"".equals(xmltext)
						&& xmltext.indexOf("<DIV id=SKbillsheet") >= 0) {
					// Cutting the text at the marker means only the form body is searched, so
					// matching attributes that appear earlier in the stored text are ignored.
					xmltext = xmltext.substring(xmltext
							.indexOf("<DIV id=SKbillsheet"));// 获取表单的正文
					validateFlag = "1";// 标识获取是否包含并占位四类控件的方法成功执行
					// The text now starts with the marker, so a real match can never be at
					// position 0 and "> 0" works as a found test.
					if (xmltext.indexOf("controltype=\"upload\"") > 0) {
						hasUpload = "1";
					}
					if (xmltext.indexOf("controltype=\"gaEditor\"") > 0) {
						hasGaeditor = "1";
					}
					if (xmltext.indexOf("controltype=\"WebOffice\"") > 0) {
						hasOffice = "1";
					}
					// The button flag is set by either the current workflowControl control type or
					// the older hasWorkflowButton="是" attribute.
					if (xmltext
							.indexOf("controltype=\"workflowControl\"") > 0
							|| xmltext.indexOf("hasWorkflowButton=\"是\"") > 0) {// 兼容旧版本的按钮属性
						hasWorkflowButton = "1";
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] arr5 = new String[5];
		arr5[0] = hasUpload;
		arr5[1] = hasOffice;
		arr5[2] = hasGaeditor;
		arr5[3] = hasWorkflowButton;
		arr5[4] = validateFlag;
		return arr5;
	}

	/**
	 * 获取当前表单中包含的四类控件的xml信息形成list返回
	 * 
	 * @param djid表单djid
	 * @return List<String[]>
	 */
	public static List getControlList(String djid) {
		// Returns a list of String[3] entries of control type, id and extracted markup, followed
		// by one String[4] holding the upload, office, gaEditor and workflow flags. The list is
		// empty when no body text is found. Placeholder controls come from the contxml XML; the
		// three embedded controls are found by searching the body.
		boolean isSuccess = false;
		String xmltext = "";
		String hasGaeditor = "0";
		String hasOffice = "0";
		String hasUpload = "0";
		String hasWorkflowButton = "0";
		List contList = new ArrayList();
		List contList2 = new ArrayList();
		String sql_select = "select xmltext from fc_billzl t where t.djid='"
				+ escapeSql(djid) + "'";
		try {
			Connection conn = DBUtil.getConection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql_select);
			if ((rs != null) && (rs.next())) {
				// The column is read as an Oracle CLOB and copied into a char buffer sized to the
				// CLOB length with a single read call.
				CLOB clob = (CLOB) rs.getClob("xmltext");
				Reader instream = clob.getCharacterStream();
				char[] chars = new char[(int)clob.length()];
				instream.read(chars);
				xmltext = new String(chars);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// No row or an empty CLOB returns the empty list with no flag array.
		if (xmltext == null || xmltext.equals("")) {
			return contList2;
		}
		xmltext = xmltext
				.substring(xmltext.indexOf("<DIV id=SKbillsheet"));// 获取表单的正文
		// The added 9 skips the 8 characters of "contxml=" plus the one delimiter character after
		// it, so the slice starts at the XML itself.
		String contxml = xmltext.substring(xmltext.indexOf("contxml=") + 9);// 获取表单占位控件的xml
		// The added 7 is the length of "</root>", so the slice ends right after the root's closing
		// tag and drops the rest of the body.
		contxml = contxml.substring(0, contxml.indexOf("</root>") + 7);// 获取占位控件xml的主体根结点
		Document document = null;
		try {
			document = DocumentHelper.parseText(contxml);
			Element root = document.getRootElement();// 获取根结点

			Iterator iterator = root.elementIterator();
			// 遍历根结点获取子节点名（控件类型）
			while (iterator.hasNext()) {
				// Each child of the root names a control type, and each of its own children holds
				// one control id as text.
				Element element = (Element) iterator.next();
				String ctrlType = element.getName();// 获取控件类型名
				// 遍历子节点的结点，获取控件id

				String ctrl_ids = "";
				Iterator iterator2 = element.elementIterator();
				while (iterator2.hasNext()) {
					Element element2 = (Element) iterator2.next();
					ctrl_ids += element2.getTextTrim() + ",";
				}
				ctrl_ids = ctrl_ids.substring(0, ctrl_ids.length() - 1);
				String[] arr = new String[2];
				arr[0] = ctrlType;// 控件类型
				arr[1] = ctrl_ids;// 控件id串
				contList.add(arr);
			}
			for (int i = 0; i < contList.size(); i++) {
				String[] arr = (String[]) contList.get(i);
				String type = "";// 控件类型
				type = arr[0];
				// The upload flag comes from the placeholder list and is matched
				// case-insensitively.
				if (type.equalsIgnoreCase("upload")) {
					hasUpload = "1";
				}
				// Each id of a type becomes its own entry, with its markup cut out of the body by
				// getContXml.
				String[] ids = (arr[1]).split(",");// 控件id
				for (int j = 0; j < ids.length; j++) {
					String[] contArr = new String[3];// 定义子类型内容的数组
					// 存控件类型、id、控件xml的数组，该子数组是所有控件类型数组的父
					contArr[0] = type;
					contArr[1] = ids[j];
					contArr[2] = getContXml(xmltext, type, contArr[1]);
					contList2.add(contArr);
				}
			}

			// The id is read from the extracted markup: the slice from "id=gaEditor" drops the 3
			// characters "id=" and stops at the next space, e.g. "id=gaEditor1 controltype=..."
			// gives "gaEditor1".
			if (xmltext.indexOf("controltype=\"gaEditor\"") > 0) {
				String[] arr1 = new String[3];
				arr1[0] = "gaEditor";
				arr1[2] = getContXml(xmltext, "gaEditor", "gaEditor");
				arr1[1] = arr1[2].substring(arr1[2].indexOf("id=gaEditor"));
				arr1[1] = arr1[1].substring(3, arr1[1].indexOf(" "));
				contList2.add(arr1);
				hasGaeditor = "1";
			}
			if (xmltext.indexOf("controltype=\"WebOffice\"") > 0) {
				String[] arr2 = new String[3];
				arr2[0] = "WebOffice";
				arr2[2] = getContXml(xmltext, "WebOffice", "WebOffice");
				arr2[1] = arr2[2].substring(arr2[2].indexOf("id=WebOffice"));
				arr2[1] = arr2[1].substring(3, arr2[1].indexOf(" "));
				contList2.add(arr2);
				hasOffice = "1";
			}

			if (xmltext
					.indexOf("controltype=\"workflowControl\"") > 0) {
				String[] arr3 = new String[3];
				arr3[0] = "workflowControl";
				arr3[2] = getContXml(xmltext, "workflowControl",
						"workflowControl");
				arr3[1] = arr3[2]
						.substring(arr3[2].indexOf("id=workflowControl"));
				arr3[1] = arr3[1].substring(3, arr3[1].indexOf(" "));
				contList2.add(arr3);
				hasWorkflowButton = "1";
			}
			// The flag array is always the last element when parsing succeeds, in the same order
			// as the first four slots of getManagedControl's result.
			String[] arr4 = new String[4];
			arr4[0] = hasUpload;
			arr4[1] = hasOffice;
			arr4[2] = hasGaeditor;
			arr4[3] = hasWorkflowButton;
			contList2.add(arr4);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return contList2;
	}

	/**
	 * 获取正文中指定控件的内容（xml）
	 * 
	 * @param xmltext（eform表单正文）
	 * @param ctrlType
	 *            （控件类型名）
	 * @param id
	 *            （控件ID）
	 * @return contXml
	 */
	public static String getContXml(String xmltext, String ctrlType,
			String id) {
		// Each control type maps to the opening-tag prefix it is searched by. The slice runs from
		// the first match up to and including its closing tag, or up to the first '>' for tags
		// kept without content. The result is "" for an unknown type, for shape, tab and spin, or
		// when there is no match.
		String xml = "";
		int pos = -1;
		if (ctrlType.equalsIgnoreCase("combobox")
				|| ctrlType.equalsIgnoreCase("listbox")) {
			if ((pos = xmltext.indexOf("<SELECT id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 9 is the length of "</SELECT>", so the closing tag is kept in the
				// slice.
				xml = xmltext.substring(0, xmltext.indexOf("</SELECT>") + 9);
			}
		} else if (ctrlType.equalsIgnoreCase("button")) {
			// Buttons may carry the designer's onmove and oncontrolselect attributes before the
			// id; that form is tried first, then the plain form.
			if ((pos = xmltext
					.indexOf("<BUTTON onmove=move() oncontrolselect=controlselect() id="
							+ id)) >= 0) {
				xmltext = xmltext.substring(pos);
				xml = xmltext.substring(0, xmltext.indexOf("</BUTTON>") + 9);
			} else if ((pos = xmltext
					.indexOf("<BUTTON id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				xml = xmltext.substring(0, xmltext.indexOf("</BUTTON>") + 9);
			}
		} else if (ctrlType.equalsIgnoreCase("text")) {
			if ((pos = xmltext
					.indexOf("<INPUT id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// INPUT has no closing tag, so only the opening tag up to its first '>' is taken.
				xml = xmltext.substring(0, xmltext.indexOf(">") + 1);
			}
		} else if (ctrlType.equalsIgnoreCase("dataset")) {
			if ((pos = xmltext
					.indexOf("<fc:dataset id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 13 is the length of "</fc:dataset>".
				xml = xmltext.substring(0, xmltext
						.indexOf("</fc:dataset>") + 13);
			}
		} else if (ctrlType.equalsIgnoreCase("img")
				|| ctrlType.equalsIgnoreCase("chart")
				|| ctrlType.equalsIgnoreCase("dbimg")) {
			if ((pos = xmltext.indexOf("<IMG id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				xml = xmltext.substring(0, xmltext.indexOf(">") + 1);
			}
		} else if (ctrlType.equalsIgnoreCase("label")
				|| ctrlType.equalsIgnoreCase("tree")
				|| ctrlType.equalsIgnoreCase("checkbox")) {
			if ((pos = xmltext.indexOf("<DIV id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 6 is the length of "</DIV>", and the slice stops at the first "</DIV>"
				// after the opening tag.
				xml = xmltext.substring(0, xmltext.indexOf("</DIV>") + 6);
			}
		} else if (ctrlType.equalsIgnoreCase("shape")
				|| ctrlType.equalsIgnoreCase("tab")) {
			// 不提取内容
		} else if (ctrlType.equalsIgnoreCase("div")) {// 只取开始标签，并补上结束标签
			if ((pos = xmltext.indexOf("<DIV id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				xml = xmltext.substring(0, xmltext.indexOf(">") + 1) + "</DIV>";
			} else if ((pos = xmltext
					.indexOf("<DIV onmove=move() oncontrolselect=controlselect() id="
							+ id)) >= 0) {
				xmltext = xmltext.substring(pos);
				xml = xmltext.substring(0, xmltext.indexOf(">") + 1) + "</DIV>";
			}
		} else if (ctrlType.equalsIgnoreCase("a")) {
			if ((pos = xmltext.indexOf("<A id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 4 is the length of "</A>".
				xml = xmltext.substring(0, xmltext.indexOf("</A>") + 4);
			}
		} else if (ctrlType.equalsIgnoreCase("radio")) {
			if ((pos = xmltext.indexOf("<FIELDSET id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 11 is the length of "</FIELDSET>", which encloses the radio group.
				xml = xmltext.substring(0, xmltext.indexOf("</FIELDSET>") + 11);
			}
		} else if (ctrlType.equalsIgnoreCase("checkboxlist") || ctrlType.equalsIgnoreCase("radiolist")
				|| ctrlType.equalsIgnoreCase("upload")) {
			if ((pos = xmltext.indexOf("<DIV id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				xml = xmltext.substring(0, xmltext.indexOf("</DIV>") + 6);
			}
		} else if (ctrlType.equalsIgnoreCase("grid")) {
			if ((pos = xmltext
					.indexOf("<fc:webgrid id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 13 is the length of "</fc:webgrid>".
				xml = xmltext.substring(0, xmltext.indexOf("</fc:webgrid>") + 13);
			}
		} else if (ctrlType.equalsIgnoreCase("spin")) {
			;// 不提取内容
		} else if (ctrlType.equalsIgnoreCase("textarea")) {
			if ((pos = xmltext.indexOf("<TEXTAREA id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 11 is the length of "</TEXTAREA>".
				xml = xmltext.substring(0, xmltext.indexOf("</TEXTAREA>") + 11);
			}
		} else if (ctrlType.equalsIgnoreCase("dropdownlist")) {
			if ((pos = xmltext.indexOf("<fc:fc_code id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 13 is the length of "</fc:fc_code>".
				xml = xmltext.substring(0, xmltext.indexOf("</fc:fc_code>") + 13);
			}
		} else if (ctrlType.equalsIgnoreCase("gaEditor")) {
			if ((pos = xmltext
					.indexOf("<object classid='clsid:A8EDCBC4-6BBC-4233-B8D4-C17138493C40' codebase='/public/afxKmEditor.ocx' id="
							+ id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 23 is the length of the end marker it searches for, so the slice ends
				// right after the object's opening tag.
				xml = xmltext.substring(0, xmltext
						.indexOf("controltype=\"gaEditor\">") + 23);
			}
		} else if (ctrlType.equalsIgnoreCase("WebOffice")) {
			if ((pos = xmltext.indexOf("<DIV id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				// The added 68 is the full length of the searched end string, so the slice ends
				// after its "</OBJECT></DIV>".
				xml = xmltext
						.substring(0, xmltext
								.indexOf("classid=\"clsid:8B23EA28-723C-402F-92C4-59BE0E063499\"></OBJECT></DIV>") + 68);
			}
		} else if (ctrlType.equalsIgnoreCase("workflowControl")) {
			if ((pos = xmltext.indexOf("<DIV id=" + id)) >= 0) {
				xmltext = xmltext.substring(pos);
				xml = xmltext.substring(0, xmltext.indexOf("</DIV>") + 6);
			}
		}
		return xml;
	}
	/**
	 * 获取表单文档源文件内容
	 * @param djid
	 * @return 脚本与正文内容，以"$#@!"分隔
	 */
	public String getFormDesigntext(String djid){
		
		// Reads the designtext CLOB line by line. readLine drops line terminators, so the lines
		// are joined with no breaks between them.
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		String ret = "";
		String content = "";
		String[] strs;
		String scripts ;
		String tmpStr;
		String[] tmp2;
		
		try {
			con = DBUtil.getConection();
			stmt = con.createStatement();
			rs = stmt.executeQuery("select t.designtext from fc_billzl t where t.djid='" + escapeSql(djid) + "'");
			if (rs.next()) {
				CLOB data = (CLOB) rs.getClob("designtext");
				BufferedReader reader = new BufferedReader(data.getCharacterStream());
				String str = "";
				byte[] buffer = new byte[299];
				int pos = 0;
				while ((str = reader.readLine()) != null) {
					content = content.concat(str);
				 } 
			}
		} catch (Exception e) {
			// On any failure content becomes null, and the method then returns "".
			content = null;
			logger.info(e.getMessage());
			e.printStackTrace();
		} finally {
		
			// Each close is wrapped on its own, so a null or failing resource does not stop the
			// others from being closed.
			try {
				rs.close();
			} catch (Exception e) {
				
			}
			try {
				stmt.close();
			} catch (Exception e) {
				
			}
			try {
				con.close();
			} catch (Exception e) {
				
			}
		}
			if (content != null && content.length() > 0) {
			// The text before the first "</script>" loses its first 8 characters, the length of
			// "<script>". The rest loses 4 characters at the front and 6 at the end.
			strs = content.split("</script>");
			scripts = strs[0].substring(8);
			tmpStr = strs[1].substring(4, strs[1].length() - 6);
			// The limit of 2 splits only at the first "<DIV", keeping everything after it
			// together.
			strs = tmpStr.split("<DIV", 2);
			if (strs.length > 1) {
				// The reluctant .*? stops at the first '>' after controltype="div", so tmp2[1]
				// starts right after that tag. Its last 6 characters are then dropped.
				tmp2 = strs[1].split("controltype=\"div\".*?>");
				if (tmp2.length > 1) {
					ret = tmp2[1].substring(0, tmp2[1].length() - 6);
				}
				if (scripts.length() > 0) {
					// Scripts and body are joined with "$#@!"; when there are no scripts only the
					// body is returned.
					ret = scripts + "$#@!" + ret;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 根据分类层级批量发布表单
	 * @param eformClassId 业务分类id
	 * @param recursion 是否进行递归下一级分类的表单
	 * @param publisher 发布人
	 * @return 是否发布成功
	 */
	public boolean publishFormBat(String eformClassId, boolean recursion, String publisher){
		// Publishes every unpublished form in a class, or in a class and all its descendants.
		// Class ids are gathered first, then one flag update is queued per form plus one status
		// update for all of them. Nothing is written unless the whole queue runs and commits in a
		// single transaction. It returns true only after that commit.
		boolean isSuccess = false;
		boolean validateFlag = true;
		String[] allClassIds = null;
		//获取所有的分类
    	StringBuffer sqlBuffer = new StringBuffer();
    	sqlBuffer.append("select t.ec_id from tb_form_class t ");
		if(recursion){
			// Oracle's hierarchical query walks down from the start row through ec_upid links,
			// returning the start class and all its descendants.
			sqlBuffer.append(" connect by prior t.ec_id = t.ec_upid start with");
			if("0".equals(eformClassId)){
				// Class id "0" starts from every class whose parent is '0', which covers the whole
				// tree.
				sqlBuffer.append(" t.ec_upid='").append(eformClassId).append("'");
			}else{
				sqlBuffer.append(" t.ec_id='").append(escapeSql(eformClassId)).append("'");
			}
		}else{
			if("0".equals(eformClassId)){
				// Without recursion "0" cannot name a single class, so the method returns false
				// before any query.
				logger.error("不递归的情况下，业务类别id不能为0。为0表示根结点。");
				return isSuccess;
			}else{
				sqlBuffer.append(" where t.ec_id = '").append(escapeSql(eformClassId)).append("'");
			}
		}
		logger.info(sqlBuffer.toString());
		DBUtil dbUtil = new DBUtil();
		try {
			dbUtil.executeSelect(sqlBuffer.toString());
			if (dbUtil != null && dbUtil.size() > 0) {
				allClassIds = new String[dbUtil.size()];
				for (int i = 0; i < dbUtil.size(); i++){
					allClassIds[i] = dbUtil.getString(i, "ec_id");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		//判断是否含有四类控件没有占位来更新四个字段
		List sqlList = new ArrayList();
    	Connection con = null;

		try {
			if(allClassIds!=null && allClassIds.length>0){
				StringBuffer ids = new StringBuffer("in (");
				int idCount = 0;
				con = DBUtil.getConection();
		    	for (int i = 0; i < allClassIds.length; i++) {
		    		String sql_select_djid = "select t.djid from tb_form t where t.eform_id='"
		    				+ escapeSql(allClassIds[i]) + "' and t.publishstate!=1";
			    	logger.debug(sql_select_djid);
			    	dbUtil.executeSelect(sql_select_djid,con);
		    		if (dbUtil != null && dbUtil.size() > 0) {
		    			for(int j = 0 ;j < dbUtil.size() ;j++){
		    				String djid = dbUtil.getString(j, "djid");
		    				String[] hasControls = getManagedControl(djid, con);
		    				// A form whose body text cannot be scanned throws here, which sets
		    				// validateFlag to false so that no statement of the batch is executed.
		    				if ("0".equals(hasControls[4])) {// 如果获取是否包含四类控件方法没有执行
		    					throw new Exception(
		    							"获取表单是否包含四类控件失败！FormTools.getManagedControl（"
		    									+ djid + "）");
		    				}
		    				
		    				StringBuffer sql_update_control = new StringBuffer();
		    				sql_update_control.append("update tb_form t set t.hasupload='").append(hasControls[0]).append("',t.hasoffice='")
		    				.append(hasControls[1]).append("',t.hasgaeditor='").append(hasControls[2]).append("',t.procattr='")
		    				.append(hasControls[3]).append("' where t.djid='").append(escapeSql(djid)).append("'");
		    				logger.info(sql_update_control.toString());
		    				sqlList.add(sql_update_control.toString());
		    				// 每900个id分段，避免in列表过长
		    				if(idCount>0 && (idCount % 900) == 0){
		    					ids.deleteCharAt(ids.length()-1).append(") or t.djid in (");
		    				}
		    				ids.append("'").append(escapeSql(djid)).append("',");
		    				idCount++;
		    				
		    			}
		    		}
		    	}
		    	// "in (" is 4 characters, so a longer buffer means at least one id was added; the
		    	// trailing comma is then replaced by ")".
		    	if(ids.length()>4){
	    			ids.deleteCharAt(ids.length()-1).append(")");
	    			StringBuffer sql_update_form = new StringBuffer();
    				sql_update_form.append("update tb_form t set t.publishstate='1',t.publishtime=sysdate,t.publisher='").append(escapeSql(publisher));
    				sql_update_form.append("' where t.djid ").append(ids.toString());
	    			logger.info(sql_update_form.toString());
	    			sqlList.add(sql_update_form.toString());
		    	}
			}
		} catch (SQLException e) {
			logger.error("查询数据库失败！");
			e.printStackTrace();
		} catch (Exception e) {
			validateFlag = false;
			e.printStackTrace();
		} finally {
			try {
				con.close();
			} catch (Exception e) {
				
			}
		}
		if(validateFlag){
			TransactionManager tm = new TransactionManager();
			try {
				tm.begin();
				logger.info("该事务要执行的sql语句条数："+sqlList.size());
				// Under 1000 statements are sent as one JDBC batch; larger queues run one
				// statement at a time, still inside the same transaction.
				if(sqlList.size() < 1000){
					for (int i = 0; i < sqlList.size(); i++) {
						logger.info(sqlList.get(i).toString());
						dbUtil.addBatch(sqlList.get(i).toString());
					}
					dbUtil.executeBatch();				
				}else{
					for (int i = 0; i < sqlList.size(); i++) {
						logger.info(sqlList.get(i).toString());
						dbUtil.executeUpdate(sqlList.get(i).toString());
					}					
				}
				tm.commit();
				isSuccess = true;
			} catch (TransactionException e) {
				try {
					tm.rollback();
				} catch (RollbackException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} catch (Exception e) {
				try {
					tm.rollback();
				} catch (RollbackException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}else{
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Runs getControlList for a fixed id and discards the result.
	 */
	public static void main(String[] args){
		String djid = "584";
		getControlList(djid);
	}
}
