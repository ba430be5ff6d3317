/*
 * Runs the database work behind form controls at run time, reading each control's settings from
 * the dom4j document and request that callers assign to the public fields before calling a method.
 * fillcombox and sqltotreedata take a query from the document's first child element. They run it
 * on a pooled connection or on one built from a four-part connection string, and render the rows
 * as option tags or as tree rows. savegrid runs the save SQL in one transaction: before statements
 * first, then body statements, then after statements. zl_select looks up a selection scheme and
 * returns its dialog settings with the first candidate query that yields rows.
 */
package com.meltano.eform.bean.control;

import com.meltano.eform.bean.form.RunForm;
import com.meltano.eform.report.ext.DBConn;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.SqlParse;
import com.meltano.eform.util.StringTools;
import com.frameworkset.common.poolman.DBUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class RunCommonCtrl {

	private static final Logger logger = Logger.getLogger(RunCommonCtrl.class.getName());

	/**
	 * 单据ID
	 */
	protected String djid;

	/**
	 * 控件编号
	 */
	protected String ctrlId;

	protected String cc_form_instanceid;

	/**
	 * Control configuration; each method reads its SQL or settings from the children of this
	 * document's root element.
	 */
	public Document document = null;

	/**
	 * Current request, read for dbName and cc_form_instanceid and passed to
	 * SqlParse.ModifyFormSaveLogic when save SQL is prepared.
	 */
	public HttpServletRequest req = null;

	public RunCommonCtrl() {
	}

	public RunCommonCtrl(String djid, String ctrlId) {
		this.djid = djid;
		this.ctrlId = ctrlId;
	}

	public RunCommonCtrl(String djid, String ctrlId, String cc_form_instanceid) {
		this(djid, ctrlId);
		this.cc_form_instanceid = cc_form_instanceid;
	}

	public String getDjid() {
		return djid;
	}

	public void setDjid(String djid) {
		this.djid = djid;
	}

	public String getCc_form_instanceid() {
		return cc_form_instanceid;
	}

	public void setCc_form_instanceid(String cc_form_instanceid) {
		this.cc_form_instanceid = cc_form_instanceid;
	}

	public String getCtrlId() {
		return ctrlId;
	}

	public void setCtrlId(String ctrlId) {
		this.ctrlId = ctrlId;
	}

	/**
	 * 填充下拉框
	 */
	public String fillcombox(String strConn) {
		Connection tmpConn = null;
		Statement tmpStmt = null;
		String strsql = "";
		try {
			Element root = document.getRootElement();
			int count = 0;
			// Only the first child element's text is kept as the query; later children are counted
			// but ignored, and any failure here leaves the query empty.
			for (Iterator iii = root.elementIterator(); iii.hasNext();) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					strsql = tmpValue;
					break;
				}
				count++;
			}

		} catch (Exception e1) {
		}
		strsql = GBTool.fcTrans(strsql);

		StringBuffer strX = new StringBuffer();
		int i, iCount;
		iCount = 1;
		i = 1;
		String sT;
		ResultSet rs = null;
		DBConn myCn = new DBConn();
		Connection pConn = null;
		// A non-empty dbName request parameter picks a named connection, otherwise the default one
		// is opened; this connection is opened even when strConn sends the query elsewhere.
		String dbName = req.getParameter("dbName");
		if (dbName != null && !dbName.equals("")) {
			pConn = myCn.open(dbName);
		} else {
			pConn = myCn.open();
		}
		Statement pStmt = null;
		ResultSetMetaData rsmd;
		try {

			pStmt = pConn.createStatement();
			if (!strConn.equals("")) {
				// strConn must have exactly four comma-separated parts (driver class, JDBC URL,
				// user, password); any other count is rejected before the driver is loaded.
				String arr[] = StringTools.split(strConn, ",");
				if (arr.length != 4) {
					throw new IllegalArgumentException("数据库的连接串：" + strConn
							+ "配置不正确! ");
				}

				Class.forName(arr[0]);
				tmpConn = DriverManager.getConnection(arr[1], arr[2], arr[3]);
				tmpStmt = tmpConn.createStatement();

				rs = tmpStmt.executeQuery(strsql);
			} else rs = pStmt.executeQuery(strsql);

			rsmd = rs.getMetaData();
			iCount = rsmd.getColumnCount();

			sT = "";
			while (rs.next()) {
				// With two or more columns, column 1 becomes the option value and column 2 its
				// label; with one column the same trimmed text serves as both, and null cells
				// become empty strings. E.g. the row ("01", " North ") yields <option value="01"
				// >North</option>.
				if (iCount > 1) {
					sT = rs.getString(1);
					if (sT == null) sT = "";
					strX.append("<option value=\"" + sT.trim());
					sT = rs.getString(2);
					if (sT == null) sT = "";
					strX.append("\" >" + sT.trim() + "</option>");
				} else {
					sT = rs.getString(1);
					if (sT == null) sT = "";
					strX.append("<option value=\"" + sT.trim());
					strX.append("\" >" + sT.trim() + "</option>");
				}
				i++;
			}
			rs.close();
		} catch (Exception e) {
			// Errors are only printed, so the caller receives whatever options were built before
			// the failure, possibly an empty string.
			e.printStackTrace();
		} 
		finally {
			// Each close has its own try so one failing close does not skip the rest; the side
			// connection is closed only when strConn was given.
			try {
				rs.close();
			} catch (Exception e) {
			}
			if (!strConn.equals("")) {
				try {
					tmpStmt.close();
				} catch (Exception e) {
				}
				try {
					tmpConn.close();
				} catch (Exception e) {
				}
			}
			try {
				pStmt.close();
			} catch (Exception e) {
				logger.info("关闭数据库状态对象出错");
				logger.info(e.getMessage());
			}
			try {
				pConn.close();
			} catch (Exception e) {
				logger.info("关闭数据库连接出错！");
				logger.info(e.getMessage());
			}
		}

		return strX.toString();
	}

	/**
	 * Returns an empty string on success, or the failing statement followed by the error message;
	 * either result goes through SqlParse.bindCcid.
	 */
	public String savegrid()
	{
		String arr[], djTag, djMaxNo;

		// 单据实例ID
		String cc_form_instanceid_old = " ";

		cc_form_instanceid_old = req.getParameter("cc_form_instanceid");

		Element root = document.getRootElement();
		String sTmp = "", sql1;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String strsql = "";
		DBConn myCn = new DBConn();
		Connection pConn = myCn.open();
		Statement pStmt = null;
		RunForm runForm = new RunForm();
		try {

			pStmt = pConn.createStatement();
			// Autocommit is off so the before, body and after statements commit or roll back
			// together; the finally block turns it back on.
			pConn.setAutoCommit(false);

			// beforesql elements run first, in document order, each passed through GBTool.fcTrans
			// and then SqlParse.ModifyFormSaveLogic.
			List oList = root.selectNodes("beforesql");
			int iLen = oList.size();
			for (int ii = 0; ii < iLen; ii++) {
				sql1 = ((Element) oList.get(ii)).getText();
				sql1 = GBTool.fcTrans(sql1);
				sql1 = SqlParse.ModifyFormSaveLogic(req, sql1);
				pStmt.executeUpdate(sql1);
			}

			for (Iterator iii = root.elementIterator(); iii.hasNext();) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				String s1 = "";

				s1 = subEle.getName();
				// Every other child is a body statement, and its element name decides how it runs.
				if (!s1.equals("beforesql") && !s1.equals("aftersql")) {

					strsql = tmpValue;

					strsql = GBTool.fcTrans(strsql);
					// 特殊处理：存储过程调用
					if (s1.equals("runsave")) {
						// A runsave element holds a call string and two arguments separated by
						// semicolons, e.g. "{call p(?,?)};A;B" binds A and B to the two
						// placeholders; fewer than three parts throws, and the transaction rolls
						// back.
						arr = StringTools.split(strsql, ";");

						arr[0] = SqlParse.ModifyFormSaveLogic(req, arr[0]);
						cstmt = pConn.prepareCall(arr[0]);
						cstmt.setString(1, arr[1]);
						cstmt.setString(2, arr[2]);
						cstmt.executeUpdate();
					} else {
						// Any name other than no generates a key that is substituted for
						// :get_keyfield; an element named no runs its SQL without a key.
						if (!s1.equals("no")) {
							djTag = "";
							djMaxNo = "";
							// Names starting with runsave6 use the text after those eight
							// characters as the tag for RunForm.getUserKey, e.g. runsave6ORD gives
							// ORD; other names are used whole as the tag for getRecnum1.
							if (s1.startsWith("runsave6")) {
								djTag = s1.substring(8, s1.length());
								djMaxNo = runForm.getUserKey(djTag);
							} else {
								djTag = s1;
								djMaxNo = runForm.getRecnum1(djTag);
							}

							strsql = StringTools.replace(strsql,
									":get_keyfield", djMaxNo);

						}
						strsql = SqlParse.ModifyFormSaveLogic(req, strsql);

						pStmt.executeUpdate(strsql);
					}

				}
			}
			// aftersql elements run last, after every body statement, and then all the work is
			// committed at once.
			oList = root.selectNodes("aftersql");
			iLen = oList.size();
			for (int ii = 0; ii < iLen; ii++) {
				sql1 = ((Element) oList.get(ii)).getText();
				sql1 = GBTool.fcTrans(sql1);
				sql1 = SqlParse.ModifyFormSaveLogic(req, sql1);
				pStmt.executeUpdate(sql1);
			}
			pConn.commit();

		} catch (Exception e) {
			// The message is prefixed with strsql, the last body statement prepared, which is
			// empty if the failure came before any body statement.
			sTmp = strsql + " 的错误: " + e.getMessage();
			try {
				pConn.rollback();

			} catch (Exception e1) {
			}
		} finally {
			try {
				// cstmt stays null unless a runsave element ran; the catch absorbs that case after
				// autocommit has already been restored.
				pConn.setAutoCommit(true);
				cstmt.close();
			} catch (Exception e) {
			}

			try {
				pStmt.close();
			} catch (SQLException e) {
				pStmt = null;
				logger.info("关闭数据库状态对象出错！");
				e.printStackTrace();
			}
			try {
				pConn.close();
			} catch (SQLException e) {
				pConn = null;
				logger.info("关闭数据库连接出错！");
				e.printStackTrace();
			}
		}

		sTmp = SqlParse.bindCcid(sTmp);
		return sTmp;

	}

	
	
	
	
	/**
	 * Builds an XML dialog description for a selection scheme, returning <root></root> unless at
	 * least one of the scheme's candidate queries returns rows.
	 */
	public String zl_select()
	{
		String zl_fabs="";
		String zl_value="";
		String zl_para="";
		DBUtil dbUtil=new DBUtil();
		DBUtil dbUtil1=new DBUtil();
		try {
			Element root = document.getRootElement();
			int count = 0;
			// Children are read by position: the first holds the scheme text, the second the value
			// for :v_get, and a third goes into zl_para.
			for (Iterator iii = root.elementIterator(); iii.hasNext();) {
				Element subEle = (Element) iii.next();
				String tmpValue = subEle.getText();
				switch (count) {
				case 0:
					zl_fabs = tmpValue;
					break;

				case 1:
					zl_value = tmpValue;
					break;
				case 2:
					zl_para = tmpValue;
					break;
				}
				count++;
			}

		} catch (Exception e1) {
		}
		zl_fabs = GBTool.fcTrans(zl_fabs);
		zl_value = GBTool.fcTrans(zl_value);
		// The first ten characters of the scheme text are dropped to get the scheme number;
		// shorter text throws StringIndexOutOfBoundsException to the caller, since this line is
		// outside any try.
		String fabs = zl_fabs.substring(10, zl_fabs.length());
		// 转义单引号，防止SQL注入
		String SQL = "select * from FC_ZLSEL where fangabh='"+ fabs.replace("'", "''") + "'";
		String zdysqls="";
		StringBuffer sb = new StringBuffer();
		sb.append("<root>");
		boolean tmpB=false;
		try {
			int k;
			dbUtil.executeSelect(SQL);
			if (dbUtil != null && dbUtil.size()>0) {
				for (k = 0; k < dbUtil.size(); k++) {
					// Several tags are written empty; height, width, multiselect and undisplayed
					// fields come from the FC_ZLSEL row.
					sb.append("<dialog_cap>"+"" +"</dialog_cap>");
					sb.append("<dialog_hei>"+dbUtil.getString(k,"dialog_hei")+"</dialog_hei>");
					sb.append("<dialog_wid>"+dbUtil.getString(k,"dialog_wid")+"</dialog_wid>");
					sb.append("<displyflds>"+"" +"</displyflds>");
					sb.append("<filterflds>"+"" +"</filterflds>");
					sb.append("<hzcode>"+"" +"</hzcode>");
					sb.append("<multisel>"+dbUtil.getString(k,"multisel")+"</multisel>");
					sb.append("<editflds>"+"" +"</editflds>");
					sb.append("<undispflds>"+dbUtil.getString(k,"undispflds")+"</undispflds>");
					zdysqls=dbUtil.getString(k,"sqls");
					zdysqls=StringTools.replace(zdysqls,":v_get",zl_value);
					// The row's sqls text is split on semicolons, and every piece except the last
					// is tried in order, stopping at the first query that returns rows. With
					// "q1;q2;", q1 runs, then q2 only if q1 returns nothing. Queries that fail are
					// skipped.
					String[] tmpsql=StringTools.split(zdysqls,";");
					int iii=0;
					for (int i=0;i<tmpsql.length-1;i++)
					{
						try{
							dbUtil1.executeSelect(tmpsql[i]);
							if ( dbUtil1 != null && dbUtil1.size()>0)
							{
								iii=i;
								tmpB=true;
								break;
							}
						}catch(Exception e){}
					}

				// If no piece returns rows, piece 0 is still emitted after StringTools.repXml, but
				// tmpB is not set by this row.
				tmpsql[iii]=StringTools.repXml(tmpsql[iii]);
				sb.append("<sql>"+tmpsql[iii]+"</sql>");
				}
			}
		} catch (Exception e) {
		} 
		sb.append("</root>");
		// tmpB is set by a matching query in any FC_ZLSEL row, so a single match keeps the whole
		// built document.
		if (!tmpB)
		return "<root></root>";
		else
		return sb.toString();
	}
	/**
	 * Runs the first child's query the same way fillcombox does, but without a dbName choice, and
	 * returns the rows as XML tree nodes inside <root>.
	 */
	public String sqltotreedata(String strConn)
		{
			Connection tmpConn=null; 
			Statement tmpStmt=null;
			String strsql = "";
			try
			{
				Element root = document.getRootElement();
				int count = 0;
				for (Iterator iii = root.elementIterator() ; iii.hasNext() ; ) {
					Element subEle = (Element)iii.next();
					String tmpValue = subEle.getText();
					switch (count){
					case 0:
						strsql = tmpValue;
					break;
						
					}
					count ++;
				}
				
			}catch(Exception e1){
			}
			strsql = GBTool.fcTrans(strsql);
			
			StringBuffer strX=new StringBuffer();
			int iCount, iField;
			iField=1;iCount=1;
			String sT;
			ResultSet rs=null;
			DBConn myCn = new DBConn();
			Connection pConn = myCn.open();
			Statement pStmt=null;
			ResultSetMetaData rsmd;
			try
			{
				pStmt=pConn.createStatement();
				if (!strConn.equals("")) {
					String arr[]=StringTools.split(strConn,",");
					if(arr.length!=4){
						throw new IllegalArgumentException("数据库的连接串：" + strConn + "配置不正确! ");
					}						
	
					Class.forName(arr[0]);
					tmpConn=DriverManager.getConnection(arr[1],arr[2],arr[3]);
					tmpStmt=tmpConn.createStatement();
	
					rs=tmpStmt.executeQuery(strsql);
				}
				else rs=pStmt.executeQuery(strsql);
				
				rsmd=rs.getMetaData();
				iCount=rsmd.getColumnCount();
				
				sT="";
				// Each row needs at least three columns: code and parent code (both trimmed), then
				// name (untrimmed); a fourth column becomes id. E.g. ("02","01","Sub") gives
				// <tr><code>02</code><fathercode>01</fathercode><name>Sub</name></tr>.
				while(rs.next()){
					strX.append("<tr>");
					sT=rs.getString(1);
					if (sT==null) sT="";
					strX.append("<code>"+sT.trim()+"</code>");
					sT=rs.getString(2);
					if (sT==null) sT="";
					strX.append("<fathercode>"+sT.trim()+"</fathercode>");
					sT=rs.getString(3);
					if (sT==null) sT="";
					strX.append("<name>"+sT+"</name>");
					if (iCount>3){
						sT=rs.getString(4);
						if (sT==null) sT="";
						strX.append("<id>"+sT+"</id>");}
					strX.append("</tr>");
				}
				// If any step in this block throws, the method returns the exception message
				// instead of XML, after the finally block has closed everything.
				rs.close();
			}catch(Exception e) { return e.getMessage();}
			finally {
				try {rs.close();}catch(Exception e){}
				if (!strConn.equals("")) {
					try {tmpStmt.close();}catch(Exception e){}
					try {tmpConn.close();}catch(Exception e){}
				}
				try{ pStmt.close(); } catch(Exception e){
					logger.info("关闭数据库状态对象出错");
					logger.info(e.getMessage());
				}
				try {pConn.close();} catch(Exception e){
					logger.info("关闭数据库连接出错！");
					logger.info(e.getMessage());
				}
			}
			return "<root>"+strX.toString()+"</root>";
		}
}
