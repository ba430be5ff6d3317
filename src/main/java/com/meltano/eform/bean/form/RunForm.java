/*
 * Handles form-designer and form-runtime requests. Each public method reads its inputs from the
 * child elements of the dom4j document field, mostly by position and sometimes from request
 * parameters in req. It then reads files or the database and returns a string: HTML option lists,
 * XML fragments, a generated key or an error message. Callers must set document, and req for the
 * methods that use it, before calling. djupdate and workFlowOperation share one key scheme: the
 * first child picks how the record key is obtained, and ":get_keyfield" in later statements is
 * replaced by that key. Numbered keys and registry ids all come from the FC_MAXBH counter kept by
 * getRecNumNo.
 */
package com.meltano.eform.bean.form;

import com.meltano.eform.business.FormRunManager;
import com.meltano.eform.business.InstanceIdManager;
import com.meltano.eform.report.ext.DBConn;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.CrossTable;
import com.meltano.eform.util.PathTool;
import com.meltano.eform.util.SQLRegisterUtil;
import com.meltano.eform.util.SqlParse;
import com.meltano.eform.util.StringTools;
import com.meltano.epp.util.EgpManager;
import com.meltano.security.AccessControl;
import com.meltano.spi.api.IWorkflowOperation;
import com.frameworkset.common.poolman.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.frameworkset.spi.BaseSPIManager;

/**
 *
 * 运行类
 */
public class RunForm
{
	/**
	 * Identifier passed in through the constructors; this class only stores it and hands it out
	 * through the getter.
	 */
	private String djid;
    private String cc_form_instanceid;	
	/**
	 * Parsed request XML that every reader method walks; most methods take meaning from the
	 * child's position, so the order of children is part of each method's contract.
	 */
	public Document document = null;
	/**
	 * Request the caller assigns before calling SqlToField, workFlowOperation, djupdate, inserts,
	 * fc_insert, fc_select or DataToFieldList, which all read parameters from it without a null
	 * check.
	 */
	public HttpServletRequest req = null;
	/**
	 * Shared DBUtil used by the select helpers; after executeSelect it holds the result that size,
	 * getString and getMeta read.
	 */
	private DBUtil dbUtil = new DBUtil();
	//日志
	private static final Logger logger = Logger.getLogger(RunForm.class.getName());
	public RunForm()
	{
	
	}
	public RunForm(String djid)
	{
		this.djid = djid;
	}
    
    public RunForm(String djid,String cc_form_instanceid)
    {
        this.djid = djid;
        this.cc_form_instanceid = cc_form_instanceid;
    }
	
    public String getCc_form_instanceid()
    {
        return cc_form_instanceid;
    }
    public void setCc_form_instanceid(String cc_form_instanceid)
    {
        this.cc_form_instanceid = cc_form_instanceid;
    }
    
	public String getDjid()
	{
		return djid;
	}
	public void setDjid(String djid)
	{
		this.djid = djid;
	}
	public boolean save()
	{
	
		// Persistence is delegated entirely to FormRunManager, which receives this whole object.
		return FormRunManager.saveRunForm(this);
	}
	/**
	 * Children in order are the file stem, the design text, an optional path that overrides
	 * "djfile/<stem>.dj", and a sub path that PathTool.ToPhyPath maps to a physical folder. The
	 * text is written under "<folder>/fceform/". The method returns "" on success or the exception
	 * message. For example, stem "a1" with an empty third child writes
	 * "<folder>/fceform/djfile/a1.dj".
	 */
	public String savedesignhtml(HttpServletRequest req)
	{
		String djsn = "";
		String designtext = "";
		String sPath = "";	
		String subPath = "";
		int count = 0;
		try
		{
			Element root = document.getRootElement();
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					djsn = tmpValue;
					sPath = "djfile/" + djsn + ".dj";
					break;
				case 1:
				    designtext = tmpValue;
					break;
				case 2:
					if (tmpValue != null && tmpValue.length() > 0)
					{
						sPath = tmpValue;
					}
					break;	
				case 3:
					subPath = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception eee)
		{
		}
		// Runs even when parsing failed, so a missing fourth child leaves subPath as "".
		String APP_REAL_PATH = PathTool.ToPhyPath(req, subPath) + "/";
		// The text goes through GBTool.fcTrans before it is encoded with the platform default
		// charset by getBytes.
		designtext = GBTool.fcTrans(designtext);
		String sErr = "";
		String rootPath = APP_REAL_PATH + "fceform/";
		String sFileName = rootPath + sPath;
		try
		{
			if (designtext != null)
			{
				byte[] buf = designtext.getBytes();
				if (buf != null)
				{
					// The target path goes through PathTool.requireInBase with rootPath as the
					// base, so the file is opened only on the path that call returns.
					FileOutputStream outputStream = new FileOutputStream(PathTool.requireInBase(rootPath, sFileName));
					outputStream.write(buf);
					outputStream.close();
				}
			}
		}
		catch (Exception ee)
		{
			sErr = ee.getMessage();
		}
		return sErr;
	}
	/**
	 * Reads the file named by the "pathfile" request parameter, after PathTool.ToPhyPath maps it.
	 * Lines are joined with no separator, so the result has no line breaks. On any failure the
	 * exception message is returned in place of the content.
	 */
	public String GetFileContent(HttpServletRequest Request)
	{
		StringBuffer sb = new StringBuffer();
		String sRet = "";
		try
		{
			String sFileName = Request.getParameter("pathfile");
			sFileName = PathTool.ToPhyPath(Request, sFileName);
			File f = new File(sFileName);
			InputStreamReader read = new InputStreamReader(new FileInputStream(f));
			BufferedReader reader = new BufferedReader(read);
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			read.close();
			reader.close();
			sRet = sb.toString();
		}
		catch (Exception eee)
		{
			sRet = eee.getMessage();
		}
		return sRet;
	}
	/**
	 * Lists the database's tables as "<option>name</option>" entries. The first child is passed to
	 * getTables as the schema pattern, and a null pattern means no schema filter. Errors are
	 * swallowed and yield whatever options were built so far.
	 */
	public String GetAllTables()
	{
		String tabPattern = null;
		String strFilter = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					tabPattern = tmpValue;
					break;
				case 1:
					strFilter = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception eee)
		{
		}
		ResultSet rset = null;
		StringBuffer sb = new StringBuffer();
		DBConn myCn = new DBConn();
		Connection pConn = myCn.open();
		Statement pStmt = null;
		try
		{
			pStmt = pConn.createStatement();
			// Auto-commit is turned off, but the method only reads metadata and never commits.
			pConn.setAutoCommit(false);
			DatabaseMetaData dbmd = pConn.getMetaData();
			String[] types = { "TABLE" };
			rset = dbmd.getTables(null, tabPattern, null, types);
			while (rset.next())
			{
				sb.append("<option>");
				sb.append(rset.getString("TABLE_NAME"));
				sb.append("</option>");
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// On an early failure rset is still null; the resulting exception is swallowed
				// here, so the statement and connection below are still closed.
				rset.close();
			}
			catch (Exception ee)
			{
			}
			try
			{
				pStmt.close();
			}
			catch (SQLException e)
			{
				pStmt = null;
				logger.info("关闭数据库状态对象出错！");
				e.printStackTrace();
			}
			try
			{
				pConn.close();
			}
			catch (SQLException e)
			{
				pConn = null;
				logger.info("关闭数据库连接出错！");
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	/**
	 * Runs the SQL in the first child through the shared dbUtil and returns its column names as
	 * "<option>" entries. Only the result metadata is used, not the rows. Failures return an empty
	 * or partial list.
	 */
	public String GetFieldName()
	{
		String strsql = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					strsql = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception eee)
		{
		}
		strsql = GBTool.fcTrans(strsql);
		StringBuffer sRet = new StringBuffer();
		try
		{
			dbUtil.executeSelect(strsql);
			ResultSetMetaData rsmd = dbUtil.getMeta();
			int iCount = rsmd.getColumnCount();
			for (int iField = 1; iField <= iCount; iField++)
			{
				sRet.append("<option>" + rsmd.getColumnName(iField) + "</option>");
			}
		}
		catch (Exception eee)
		{
		}
		return sRet.toString();
	}
	/**
	 * Renders one page of a query as table rows inside "<root>". The children are page number,
	 * SQL, an unread search value, rows per page, a checkbox flag, and two "是" flags that add an
	 * empty row or a "...+..." row. A non-empty strConn must hold four comma-separated parts:
	 * driver class, URL, user and password. Those parts open a separate connection; otherwise a
	 * DBConn connection runs the query. On failure the exception message is returned instead of
	 * XML.
	 */
	public String sqltoxml(String strConn)
	{
		Connection tmpConn = null;
		Statement tmpStmt = null;
		String strpage = "";
		String strsql = "";
		String strsearch = "";
		String strrownum = "";
		String showcheckbox = "";
		String blnempty = "";
		String addrow = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					strpage = tmpValue;
					break;
				case 1:
					strsql = tmpValue;
					break;
				case 2:
					strsearch = tmpValue;
					break;
				case 3:
					strrownum = tmpValue;
					break;
				case 4:
					showcheckbox = tmpValue;
					break;
				case 5:
					blnempty = tmpValue;
					break;
				case 6:
					addrow = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception eee)
		{
		}
		strsql = GBTool.fcTrans(strsql);
		showcheckbox = showcheckbox.toUpperCase();
		// Page number and rows per page must parse as integers; a missing child leaves "" and
		// throws NumberFormatException outside the try, so no connection is opened.
		int intpage = Integer.parseInt(strpage);
		int intrownum = Integer.parseInt(strrownum);
		StringBuffer strX = new StringBuffer();
		ResultSet rs = null;
		DBConn myCn = new DBConn();
		Connection pConn = myCn.open();
		Statement pStmt = null;
		try
		{
			pStmt = pConn.createStatement();
			int i = 1;
			if (!strConn.equals(""))
			{
				String[] arr = StringTools.split(strConn, ",");
				if (arr.length != 4)
				{
					throw new IllegalArgumentException("数据库的连接串：" + strConn + "配置不正确! ");
				}
				Class.forName(arr[0]);
				tmpConn = DriverManager.getConnection(arr[1], arr[2], arr[3]);
				tmpStmt = tmpConn.createStatement();
				rs = tmpStmt.executeQuery(strsql);
			}
			else
			{
				rs = pStmt.executeQuery(strsql);
			}
			ResultSetMetaData rsmd = rs.getMetaData();
			// Column names joined with commas and the trailing comma removed, for example
			// "id,name" for two columns, returned in the "<fields>" element.
			String sFieldCol = "";
			for (int iField = 1; iField <= rsmd.getColumnCount(); iField++)
			{
				sFieldCol = sFieldCol + rsmd.getColumnName(iField) + ",";
			}
			if (!sFieldCol.equals(""))
			{
				sFieldCol = sFieldCol.substring(0, sFieldCol.length() - 1);
			}
			strX.append("<root>");
			String sLabel = "";
			int k = 0;
			int j = 0;
			int thisrow = 0;
			int pagenumber = 0;
			int iFind = 0;
			// ss is the column count, plus one when a checkbox column is shown; each extra row
			// below gets ss minus one cells.
			int ss = rsmd.getColumnCount();
			if (showcheckbox.equals("TRUE"))
			{
				ss++;
			}
			while (rs.next())
			{
				// j and iFind are one-shot latches: the two extra rows are written once, before
				// the first data row, and never for an empty result.
				if (addrow.equals("是") && j == 0)
				{
					strX.append("<tr height='16'>");
					for (i = 1; i < ss; i++)
					{
						strX.append("<td align='center' style='font-weight:bold ; cursor:hand ;' >...+...</td>");
					}
					strX.append("</tr>");
					j = 1;
				}
				if (blnempty.equals("是") && iFind == 0)
				{
					strX.append("<tr height='16'>");
					for (i = 1; i < ss; i++)
					{
						strX.append("<td></td>");
					}
					strX.append("</tr>");
					iFind = 1;
				}
				// k is zero-based, so page 2 with 10 rows per page keeps rows 10 to 19. A
				// rows-per-page value of -1 keeps every row.
				if ((k >= (intpage - 1) * intrownum && k < intpage * intrownum) || intrownum == -1)
				{
					strX.append("<tr>");
					for (i = 1; i <= rsmd.getColumnCount(); i++)
					{
						sLabel = rsmd.getColumnLabel(i);
						String sT = rs.getString(i);
						if (sT == null)
						{
							sT = "";
						}
						strX.append("<td>" + sT + "</td>");
					}
					if (showcheckbox.equals("TRUE"))
					{
						strX.append("<td width='30'><input type='checkbox'></input></td></tr>");
					}
					else
					{
						strX.append("</tr>");
					}
				}
				k++;
			}
			// Page count is the row count divided by rows per page, rounded up. For example, 25
			// rows at 10 per page gives 2 remainder 5, so 3 pages. With no rows it stays 0.
			if (k > 0)
			{
				if (k % intrownum > 0)
				{
					pagenumber = (k / intrownum) + 1;
				}
				else
				{
					pagenumber = k / intrownum;
				}
			}
			strX.append("<pagenumber>" + pagenumber + "</pagenumber>" + "<intpage>" + intpage + "</intpage>" + "<fields>" + sFieldCol + "</fields>" + "</root>");
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception e)
			{
			}
			// The extra connection exists only when strConn was given, so it is closed only in
			// that case; pStmt and pConn are always closed.
			if (!strConn.equals(""))
			{
				try
				{
					tmpStmt.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					tmpConn.close();
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				pStmt.close();
			}
			catch (Exception e)
			{
				logger.info("关闭数据库状态对象出错");
				logger.info(e.getMessage());
			}
			try
			{
				pConn.close();
			}
			catch (Exception e)
			{
				logger.info("关闭数据库连接出错！");
				logger.info(e.getMessage());
			}
		}
		return strX.toString();
	}
	/**
	 * Children in order are the file name (used as given, with no ".dj" appended), an optional
	 * full override path, and the sub path mapped by PathTool.ToPhyPath. The method reads
	 * "<folder>/fceform/djfile/<name>" or the override. On any failure it returns "", because the
	 * error text is kept only in sErr.
	 */
	public String readdesignhtml(HttpServletRequest req)
	{
		String sfilename = "";		
		String sPath = "";	
		String subPath = "";		
		try
		{	
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
					case 0:						
						sfilename = tmpValue;
						sPath = "djfile/"+sfilename;
						break;	
					case 1:
						if (tmpValue != null && tmpValue.length() > 0)
						{
							sPath = tmpValue;
						}
						break;	
					case 2:
						subPath = tmpValue;
						break;						
					default:
						break;
				}
				count++;
			}
		}
		catch (Exception eee)
		{
		}
		String APP_REAL_PATH = PathTool.ToPhyPath(req, subPath) + "/";
		String sErr = "";
		String sRet = "";
		String rootPath = APP_REAL_PATH + "fceform/";
		String sFileName = rootPath + sPath;
		try
		{			
			sRet = FileToStr(PathTool.requireInBase(rootPath, sFileName));		
		}
		catch (Exception ee)
		{
			sErr = ee.getMessage();			
		}
		return sRet;
	}
	/**
	 * Sizes the buffer from available() and does one read. The bytes are decoded with the platform
	 * default charset.
	 */
	private String FileToStr(String in) throws IOException
	{
		FileInputStream fis = new FileInputStream(in);
		StringBuffer outStr = new StringBuffer();
		int iLen = fis.available();
		byte[] buf = new byte[iLen];
		int i = 0;
		i = fis.read(buf);
		outStr.append(new String(buf));
		fis.close();
		return outStr.toString();
	}
	/**
	 * Runs the SQL in the first child and returns only the value in the first column of the first
	 * row, or "" when there are no rows or the query fails. A non-empty "dbName" request parameter
	 * sends the query to that pool instead of the default.
	 */
	public String SqlToField()
	{
		String strsql = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					strsql = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception eeee)
		{
			logger.info("RunForm SqlToField 解析document失败");
		}
		strsql = GBTool.fcTrans(strsql);
		String strR = "";		
		try
		{
			String dbName = req.getParameter("dbName");
			if(dbName == null || "".equals(dbName)) {
				
				dbUtil.executeSelect(strsql);
			} else {
			 System.out.print("==========="+dbName);
				dbUtil.executeSelect(dbName,strsql);
			}
			if (dbUtil != null && dbUtil.size() > 0)
			{
				strR = dbUtil.getString(0, 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strR;
	}
	/**
	 * Children 0 to 7 are the SQL, cross type, value type, column and row statistic codes, result
	 * pattern, and predefined column and row captions. Children 1 to 4 must be base-10 integers;
	 * otherwise parseInt throws before CrossTable is built. Errors from CrossTable are swallowed,
	 * and whatever its toString gives is returned.
	 */
	public String crosstab()
	{
		String strsql = "";
		String strCrossType = "";
		String strValueType = "";
		String strColStatFuncs = "";
		String strRowStatFuncs = "";
		String resultPattern = null;
		String predefineCols = null;
		String predefineRows = null;
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					strsql = tmpValue;
					break;
				case 1:
					strCrossType = tmpValue;
					break;
				case 2:
					strValueType = tmpValue;
					break;
				case 3:
					strColStatFuncs = tmpValue;
					break;
				case 4:
					strRowStatFuncs = tmpValue;
					break;
				case 5:
					resultPattern = tmpValue;
					break;
				case 6:
					predefineCols = tmpValue;
					break;
				case 7:
					predefineRows = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception eee)
		{
		}
		int crossType = Integer.parseInt(strCrossType, 10);
		int valueType = Integer.parseInt(strValueType, 10);
		int colStatFuncs = Integer.parseInt(strColStatFuncs, 10);
		int rowStatFuncs = Integer.parseInt(strRowStatFuncs, 10);
		// The captions stay null when the document has fewer than seven or eight children; only
		// non-null ones are converted.
		if (predefineCols != null)
		{
			predefineCols = GBTool.fcTrans(predefineCols);
		}
		if (predefineRows != null)
		{
			predefineRows = GBTool.fcTrans(predefineRows);
		}
		CrossTable ct = new CrossTable();
		try
		{
			ct.setPredefineCaption(predefineCols, predefineRows);
			ct.create(strsql, crossType, valueType, colStatFuncs, rowStatFuncs, resultPattern);
		}
		catch (Exception eee)
		{
		}
		return ct.toString();
	}
	/**
	 * Runs each child as a validation query whose rows give the message in column 0, the item name
	 * in column 1 and a hold flag in column 2. Rows without a hold are gathered as "<tr>" entries
	 * inside "<root>". The first row whose flag is "1" ends the method at once with a single
	 * "<err>" element and no "<root>" wrapper. For example, rows (msg A, f1, 0) then (msg B, f2,
	 * 1) return only msg B's "<err>".
	 */
	public String fc_gridvalid()
	{
		Element root = document.getRootElement();
		String sTmp = "<root>";
		try
		{
			String strsql = "";
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				String s1 = "";
				strsql = tmpValue;
				strsql = GBTool.fcTrans(strsql);
				dbUtil.executeSelect(strsql);
				if (dbUtil != null && dbUtil.size() > 0)
				{
					for (int k = 0; k < dbUtil.size(); k++)
					{
						String errmsg = dbUtil.getString(k, 0);
						String itemname = "";
						String holdup = "";
						// Columns 1 and 2 are optional: a query with one column leaves itemname
						// and holdup as "".
						try
						{
							itemname = dbUtil.getString(k, 1);
						}
						catch (Exception e)
						{
						}
						try
						{
							holdup = dbUtil.getString(k, 2);
						}
						catch (Exception e)
						{
						}
						if (holdup.equals("1"))
						{
							sTmp = "<err>" + "<errmsg>" + errmsg + "</errmsg>" + "<itemname>" + itemname + "</itemname>" + "</err>";
							return sTmp;
						}
						else
						{
							sTmp = sTmp + "<tr>" + "<errmsg>" + errmsg + "</errmsg>" + "<itemname>" + itemname + "</itemname>" + "<holdup>" + holdup + "</holdup>" + "</tr>";
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// On a query error the partial XML is replaced by the message, and "</root>" is still
			// appended to it.
			sTmp = e.getMessage();
		}
		sTmp = sTmp + "</root>";
		return sTmp;
	}
	/**
	 * Same counter as getRecNumNo, returned as a plain decimal string such as "17".
	 */
	public String getUserKey(String strTag)
	{
		int recnum = getRecNumNo(strTag);
		return Integer.toString(recnum);
	}
	/**
	 * Returns the next number for strTag from the FC_MAXBH table. It increments the stored value,
	 * or inserts 1 for a tag seen for the first time, using its own connection to the EgpManager
	 * application pool. It commits before returning, so the number is taken even if the caller's
	 * own transaction later rolls back. On failure it rolls back and returns whatever recnum held
	 * when the error occurred.
	 */
	public int getRecNumNo(String strTag)
	{
		int recnum = 0;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		DBConn myCn = new DBConn();
		Connection pConn1 = myCn.open(EgpManager.getAppDBName());
		PreparedStatement pStmt1 = null;
		try
		{
			// 读取与更新在同一事务中，for update 锁住该行，并发请求不会取到同一个号
			pConn1.setAutoCommit(false);
			pStmt1 = pConn1.prepareStatement("select recnum from FC_MAXBH where biaoshi=? for update");
			pStmt1.setString(1, strTag);
			rs = pStmt1.executeQuery();
			if (rs.next())
			{				
				recnum = rs.getInt(1);
				recnum++;
				rs.close();
				pStmt1.close();
				pStmt1 = pConn1.prepareStatement("update FC_MAXBH set recnum=? where biaoshi=?");
				pStmt1.setInt(1, recnum);
				pStmt1.setString(2, strTag);
				pStmt1.executeUpdate();
			}
			else
			{
				recnum = 1;
				rs.close();
				pStmt1.close();
				pStmt1 = pConn1.prepareStatement("insert into FC_MAXBH (biaoshi,recnum) values (?,1) ");
				pStmt1.setString(1, strTag);
				pStmt1.executeUpdate();
			}
			pConn1.commit();
		}
		catch (Exception e)
		{
			try
			{
				pConn1.rollback();
			}
			catch (Exception ee)
			{
			}
		}
		finally
		{
			try
			{
				// Auto-commit is restored before the pooled connection is closed; the rs.close on
				// the same line may throw for an already-closed set, and that is swallowed.
				pConn1.setAutoCommit(true);
				rs.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				pStmt1.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				pConn1.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return recnum;
	}
	
	/**
	 * Prefixes the tag and left-pads the counter with zeros to eight digits. For example, tag
	 * "ABC" and counter 42 give "ABC00000042". A counter with more than eight digits makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	public String getRecnum1(String strTag)
	{
		int recnum = getRecNumNo(strTag);
		String sRecnum = Integer.toString(recnum);
		String sZeros = "00000000";
		return strTag + sZeros.substring(0, 8 - sRecnum.length()) + sRecnum;
	}
	
	/**
	 * Prepares a form save for the workflow provider but runs none of the save SQL itself. The
	 * SQL, stored procedure parts and temp-table deletes are gathered into paramValues together
	 * with request parameters and the parsed "sXml". The map goes to the "workflowOperation"
	 * IWorkflowOperation provider. The result is "<key>@<provider result>". The key part is "BBB"
	 * when the document has no children, and "<sql> 的错误: <message>" on an exception.
	 */
	public String workFlowOperation(){		
		
		AccessControl accesscontroler = AccessControl.getInstance();
		accesscontroler.checkAccess(req.getSession(true));
		String userName = accesscontroler.getUserAccount();		
		
		String cc_form_instanceid_old = " ";
		// The "cc_form_instanceid" parameter is required: a null value fails at equalsIgnoreCase
		// below, before the try block.
		cc_form_instanceid_old = req.getParameter("cc_form_instanceid");
		String login_orgid = req.getParameter("login_orgid");
		if(login_orgid == null || "".equals(login_orgid)){
			// With no "login_orgid" parameter, the org id is read from a session attribute whose
			// key is the instance id.
			login_orgid = (String)req.getSession().getAttribute(cc_form_instanceid_old);
		}
		HashMap<String,Object> paramValues  = new HashMap<String,Object>();	
		
		String addTag = "";
		String sidtype = "";
		String djTag = "";
		String strsql = "";
		String sTmp = "BBB";		
		// Statements are stored from index 1, because i already counts the skipped first child, so
		// slot 0 stays null. More than 99 collected statements overflow the array.
		String[] eformSaveSql = new String[100];
		String deleteSql = "";
		String[] storeProc_arr = new String[3];
		String djMaxNo = "";
		String ret = "";
		ResultSet rs = null;
		String retValue = "";
		
		// "clear" asks for a new instance id from InstanceIdManager in place of the one sent.
		if(cc_form_instanceid_old.equalsIgnoreCase("clear")){
			cc_form_instanceid_old = InstanceIdManager.getFormInstanceId();
		}
		// The instance id is put in InstanceIdManager.ccid before any SQL is rewritten, and the
		// provider receives the value read back from it as "busiId".
		InstanceIdManager.ccid.set(cc_form_instanceid_old);
	    paramValues.put("busiId", InstanceIdManager.ccid.get());
		Element root = document.getRootElement();
		DBConn myCn = new DBConn();
		Connection pConn = myCn.open();
		Statement pStmt = null;
		try
		{
			if (root.elements().size() > 0)
			{
				pStmt = pConn.createStatement();
				pConn.setAutoCommit(false);
				Element firstEle = (Element) root.elements().get(0);
				addTag = firstEle.getName();
				// The first child's name chooses the key. "add"/"add1" give a tag-padded counter
				// from getRecnum1 when the text is non-empty. "add2" uses SCOPE_IDENTITY(), "add3"
				// uses the sequence named by the text, and "add6" gives a plain counter. Any other
				// name gives its text after the first two characters, so "xy42" gives "42".
				if (addTag.equals("add") || addTag.equals("add1") )
				{
					djTag = firstEle.getText();
					if(!djTag.equals("")){
						djMaxNo = getRecnum1(djTag);
					}
				}
				else if (addTag.equals("add2"))
				{
					sidtype = "2";
					djMaxNo = "";					
				}
				else if (addTag.equals("add3"))
				{
					sidtype = "3";
					djMaxNo = "";
					djTag = firstEle.getText();					
				}
				else if (addTag.equals("add6"))
				{
					djTag = firstEle.getText();
					djMaxNo = getUserKey(djTag);					
				}
				else
				{
					djMaxNo = addTag.substring(2, addTag.length());
				}
				
				int i = 0;
				Iterator iterator = root.elementIterator();
				while (iterator.hasNext())
				{					
					Element subEle = (Element) iterator.next();
					
					if(i==0){
						i++;
						continue;
					}
					String s1 = "";
					s1 = subEle.getName();
					String tmpValue = subEle.getText();
					strsql = tmpValue;
					strsql = GBTool.fcTrans(strsql);
					if (s1.equals("runsave"))
					{
						// The last "runsave" child wins; its SQL is split on ";" and passed on as
						// storeProc_arr.
						storeProc_arr = StringTools.split(strsql, ";");					
					}
					else if (s1.equals("tmpTable"))
					{
						// Temp-table statements are joined with "@" separators; the trailing "@"
						// is removed after the loop, so "a" and "b" become "a@b".
						deleteSql += strsql+"@";
					}
					else
					{
						// For "add2" and "add3" the key is not known in advance; once at least one
						// statement has been collected it is read from the identity or sequence
						// value of this connection.
						if (djMaxNo.equals("") && i > 1)
						{
							if (sidtype.equals("2"))
							{
								rs = pStmt.executeQuery("select SCOPE_IDENTITY() ");
								if (rs.next())
								{
									djMaxNo = rs.getString(1);
								}
								rs.close();
							}
							if (sidtype.equals("3"))
							{
								rs = pStmt.executeQuery("select " + djTag + ".currval from dual");
								if (rs.next())
								{
									djMaxNo = rs.getString(1);
								}
								rs.close();
							}
						}			
						strsql = StringTools.replace(strsql, ":get_keyfield", djMaxNo);
						strsql = SqlParse.ModifyFormSaveLogic(req, strsql);
						//过滤SQL关键字，防止SQL注入
						if(SQLRegisterUtil.isCheckSql())
							strsql = GBTool.checkSql(strsql);
						eformSaveSql[i++] = strsql;						
					}
				}
				if(deleteSql.length()>0)deleteSql = deleteSql.substring(0, deleteSql.length()-1);
				// Covers documents with no data statement, so an identity or sequence key is still
				// looked up.
				if (djMaxNo.equals(""))
				{
					if (sidtype.equals("2"))
					{
						rs = pStmt.executeQuery("select SCOPE_IDENTITY() ");
						if (rs.next())
						{
							djMaxNo = rs.getString(1);
						}
						rs.close();
					}
					if (sidtype.equals("3"))
					{
						rs = pStmt.executeQuery("select " + djTag + ".currval from dual");
						if (rs.next())
						{
							djMaxNo = rs.getString(1);
						}
						rs.close();
					}
				}
				pStmt.close();
				sTmp = djMaxNo;	
				
				paramValues.put("busiId",InstanceIdManager.ccid.get());
				paramValues.put("storeProc_arr",storeProc_arr);
				paramValues.put("deleteSql",deleteSql);
				List ls = Arrays.asList(eformSaveSql);
				if(ls!=null)paramValues.put("eformSaveSql",ls);				
			}
			
			// From here on, document holds the parsed "sXml" parameter wrapped in "<root>", not
			// the save instructions read above; the provider receives the new one.
			String sXml = req.getParameter("sXml");
			document = DocumentHelper.parseText("<root>"+sXml+"</root>");
			
			paramValues.put("userName",userName);
			paramValues.put("opType",req.getParameter("opType"));
			paramValues.put("formDefId",req.getParameter("formDefId"));
			paramValues.put("mgrName",req.getParameter("mgrName"));
			paramValues.put("actInsId",req.getParameter("actInsId"));
			paramValues.put("DYNAMICPERFORMER",req.getParameter("DYNAMICPERFORMER"));
			paramValues.put("NEXT_ACT",req.getParameter("NEXT_ACT"));			
			paramValues.put("ANDSPLITUSERS",req.getParameter("ANDSPLITUSERS"));
			paramValues.put("procInsId",req.getParameter("procInsId"));
			paramValues.put("operType",req.getParameter("operType"));
			paramValues.put("actDefId",req.getParameter("actDefId"));			
			paramValues.put("remoteAddr",req.getRemoteAddr());
			paramValues.put("document",document);			
			paramValues.put("moduleId",req.getParameter("moduleId"));			
			paramValues.put("menuModuleId",req.getParameter("menuModuleId"));			
			paramValues.put("login_orgid",login_orgid);
			paramValues.put("workflow_orgid",req.getParameter("workflow_orgid"));
			
			IWorkflowOperation iwo = (IWorkflowOperation)BaseSPIManager.getProvider("workflowOperation");

			ret = iwo.service(paramValues);
	
		}catch (Exception e)
		{	
			sTmp = strsql + " 的错误: " + e.getMessage();
			e.printStackTrace();		
			try
			{
				pConn.rollback();
			}
			catch (Exception ee)
			{			
			}
		}finally
		{			
			
			try
			{
				pConn.close();
			}
			catch (SQLException e)
			{
				pConn = null;
				logger.info("关闭数据库连接出错！");
				e.printStackTrace();
			}
			
								
		}
		retValue = sTmp+"@"+ret;
		return retValue;
	}
	/**
	 * Saves a form in one transaction on a DBConn connection. It first runs every "beforesql"
	 * child. It then takes a key the same way workFlowOperation does, and runs each later child
	 * either as a stored procedure call ("runsave") or as a statement with ":get_keyfield"
	 * replaced by the key. It returns the key, or the failing SQL with its message, after
	 * SqlParse.bindCcid.
	 */
	public String djupdate()
	{
		String cc_form_instanceid_old = req.getParameter("cc_form_instanceid");
        Element root = document.getRootElement();
		String addTag = "";
		String sTmp = "";
		String sidtype = "";
		String djTag = "";
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String strsql = "";
		DBConn myCn = new DBConn();
		Connection pConn = myCn.open();
		Statement pStmt = null;
		try
		{
			pStmt = pConn.createStatement();

			pConn.setAutoCommit(false);
			// selectNodes gathers every "beforesql" child wherever it sits, so they all run before
			// any key is taken or data statement runs.
			List oList = root.selectNodes("beforesql");
			int iLen = oList.size();
			for(int index=0;index<iLen;index++){
				String sql = ((Element)oList.get(index)).getText();
				sql = GBTool.fcTrans(sql);
				logger.debug(" NO1, sql: " + sql);
				sql = SqlParse.ModifyFormSaveLogic(req, sql);	
				pStmt.executeUpdate(sql);
			}
			String djMaxNo = ""; //登记号
			// The first child always sets the key rule; if it is itself a "beforesql" it falls to
			// the last branch and its name without the first two characters, "foresql", becomes
			// the key.
			Element firstEle = (Element) root.elements().get(0);
			addTag = firstEle.getName();
			logger.debug("addTag:" + addTag);
			if (addTag.equals("add") || addTag.equals("add1"))
			{
				djTag = firstEle.getText();
				if(!djTag.equals("")){
					djMaxNo = getRecnum1(djTag);
				}
			}
			else if (addTag.equals("add2"))
			{
				sidtype = "2";
				djMaxNo = "";				
			}
			else if (addTag.equals("add3"))
			{
				sidtype = "3";
				djMaxNo = "";
				djTag = firstEle.getText();				
			}
			else if (addTag.equals("add6"))
			{
				djTag = firstEle.getText();
				djMaxNo = getUserKey(djTag);				
			}
			else
			{
				djMaxNo = addTag.substring(2, addTag.length());
			}
			int i = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				if(i==0){
					i++;
					continue;
				}
				String tmpValue = subEle.getText();
				String s1 = "";
				s1 = subEle.getName();
				logger.debug("s1:" + s1);
				strsql = tmpValue;
				strsql = GBTool.fcTrans(strsql);
				// A "runsave" value must split on ";" into at least three parts: call text, first
				// parameter, second parameter. For example, "{call p(?,?)};a;b" binds "a" and "b";
				// fewer parts throw and roll back the whole save.
				if (s1.equals("runsave"))
				{
					String[] arr = StringTools.split(strsql, ";");
					arr[0] = SqlParse.ModifyFormSaveLogic(req, arr[0]);
					logger.info(" NO2,arr[0]" + arr[0]);
					cstmt = pConn.prepareCall(arr[0]);
					logger.info("No2,arr[1]:" + arr[1]);
					logger.info("NO2,arr[2]:" + arr[2]);
					cstmt.setString(1, arr[1]);
					cstmt.setString(2, arr[2]);
					cstmt.executeUpdate();					
				} else if(s1.equals("beforesql")) {
					// "beforesql" children were already run above; skipping them here also leaves
					// i unchanged, so they do not count as data statements.
					continue;
				}
				else
				{
					// i counts executed data statements from 1, so the lookup happens before the
					// second one. With "add2", for example, statement 1 inserts the header and
					// fills the identity, and statement 2 gets that identity for ":get_keyfield".
					if (djMaxNo.equals("") && i > 1)
					{
						if (sidtype.equals("2"))
						{
							rs = pStmt.executeQuery("select SCOPE_IDENTITY() ");
							if (rs.next())
							{
								djMaxNo = rs.getString(1);
							}
							rs.close();
						}
						if (sidtype.equals("3"))
						{
							rs = pStmt.executeQuery("select " + djTag + ".currval from dual");
							if (rs.next())
							{
								djMaxNo = rs.getString(1);
							}
							rs.close();
						}
					}
					strsql = StringTools.replace(strsql, ":get_keyfield", djMaxNo);
					logger.debug(" NO3: " + strsql);
					strsql = SqlParse.ModifyFormSaveLogic(req, strsql);										
					pStmt.executeUpdate(strsql);
					i++;
				}
			}
			pConn.commit();
			sTmp = djMaxNo;			
		}
		catch (Exception e)
		{
			sTmp = strsql + " 的错误: " + e.getMessage();
			e.printStackTrace();
			try
			{
				pConn.rollback();
			}
			catch (Exception ee)
			{
			}
		}
		finally
		{
			try
			{
				pConn.setAutoCommit(true);
				// cstmt is only set when a "runsave" ran; when it is null the exception is
				// swallowed after auto-commit has been restored.
				cstmt.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				pStmt.close();
			}
			catch (SQLException e)
			{
				pStmt = null;
				logger.info("关闭数据库状态对象出错！");
				e.printStackTrace();
			}
			try
			{
				pConn.close();
			}
			catch (SQLException e)
			{
				pConn = null;
				logger.info("关闭数据库连接出错！");
				e.printStackTrace();
			}
		}
		// bindCcid is applied to both outcomes, the key on success and the error text on failure.
		sTmp = SqlParse.bindCcid(sTmp);
		return sTmp;
	}
	/**
	 * Tag-padded counter for the first child's text; "LGZ" is used only when the document cannot
	 * be read.
	 */
	public String getRecnum()
	{
		String strTag = "LGZ";
		try
		{
			Element root = document.getRootElement();
			Element firstEle = (Element) root.elements().get(0);
			strTag = firstEle.getText();
		}
		catch (Exception e)
		{
		}
		return getRecnum1(strTag);
	}
	/**
	 * Plain counter for the first child's text; "BBB" is used only when the document cannot be
	 * read.
	 */
	public String getMaxIntNo()
	{
		String strTag = "BBB";
		try
		{
			Element root = document.getRootElement();
			Element firstEle = (Element) root.elements().get(0);
			strTag = firstEle.getText();
		}
		catch (Exception e)
		{
		}
		int recnum = getRecNumNo(strTag);
		return Integer.toString(recnum);
	}
	/**
	 * 修改select语句关联cc_form_instanceid,multiResult用来分析select语句的
	 * 返回结果是否是可能多条记录，如果不是就加上and cc_form_instanceid = '.....'
	 * @param strsql
	 * @return
	 */
	 public static String ModifySelect(HttpServletRequest req, String strsql,String multiResult){
	        
	        // Single quotes are doubled because the id is inserted into the SQL as a quoted
	        // literal.
	        String cc_form_showid = req.getParameter("cc_form_instanceid");
	        cc_form_showid = StringUtils.defaultString(cc_form_showid);
	        cc_form_showid = cc_form_showid.replace("'", "''");
	        multiResult=StringUtils.defaultString(multiResult);
	        //查询时的修改逻辑是：
	        //1.如果请求参数cc_form_instanceid为空或者为“undefined"，不做任何修改，保留原来的select语句
	        //2.如果请求参数cc_form_instanceid为"clear" 并且 multiResult不为"是" ，清空掉select语句
	        //3.如果请求参数cc_form_instanceid不为"clear",按照以下规则处理select语句：
	        //  3.1 如果multiResult为"是" ，保留原来的select语句，不做任何隔离修改
	        //  3.2 如果multiResult为"否" ，进行隔离修改
	        if(!cc_form_showid.equals("") && !cc_form_showid.equals("undefined")){
	            if(cc_form_showid.equalsIgnoreCase("clear") && (!multiResult.equals("是"))){
	                    strsql = "";
            }
	            else if(multiResult.equals("否")){
	            	// The " where " check is case-insensitive but needs spaces on both sides. For
	            	// example, with id "abc" and multiResult "否", "select * from t where a=1 order
	            	// by b desc" becomes "select * from t where a=1  and cc_form_instanceid ='abc'
	            	// order by b desc". The replacement puts the condition in front of the matched
	            	// order by clause through $0.
	            	if(strsql.toLowerCase().indexOf(" where ")!=-1){
	                    if(strsql.matches("(?is).*order\\s+by\\s+\\w.*")){
	                        //将and cc_form_instanceid = '' 加在order by 之前
	                        strsql = strsql.replaceAll("(?i)order(\\s+)by(\\s+)((\\w+\\.)?[\\w_\\d_]+\\,\\s+)*(\\w+\\.)?[\\w_\\d_]+(\\s+(desc|asc))?"," and cc_form_instanceid ='"+cc_form_showid+"' $0");
	                    }else{
	                        strsql = strsql + " and cc_form_instanceid ='"+cc_form_showid+"'";
	                    }
	                }else{
	                    if(strsql.matches("(?is).*order\\s+by\\s+\\w.*"))
	                    {
	                        //将where cc_form_instanceid = '' 加在order by 之前
	                        strsql = strsql.replaceAll("(?i)order(\\s+)by(\\s+)((\\w+\\.)?[\\w_\\d_]+\\,\\s+)*(\\w+\\.)?[\\w_\\d_]+(\\s+(desc|asc))?"," where cc_form_instanceid ='"+cc_form_showid+"' $0");
	                    }else{
	                        strsql = strsql + " where cc_form_instanceid = '"+cc_form_showid+"'";
	                    }
	                }
	                
	            }
	        }
	        logger.info("multiResult:" + multiResult);
	        logger.info("RunForm ModifySelect strsql: "+strsql);
	        return strsql;
	    }
	/**
	 * Runs every child in one transaction, on the "dbName" pool when that parameter is given or on
	 * the default pool otherwise. "runsave" children become stored procedure calls with two string
	 * parameters; all others are rewritten by SqlParse.ModifyFormSaveLogic and executed. Unlike
	 * djupdate, no key is taken and ":get_keyfield" is not replaced. It returns "" or the error
	 * message, after SqlParse.bindCcid.
	 */
	public String inserts()
	{
		String cc_form_instanceid_old = " ";
		cc_form_instanceid_old = req.getParameter("cc_form_instanceid");
		Element root = document.getRootElement();
		String sTmp = "";
		CallableStatement cstmt = null;
		DBConn myCn = new DBConn();
		
		String dbName = req.getParameter("dbName");
		Connection pConn;
		if(dbName == null || "".equals(dbName)) {
			pConn = myCn.open();
		} else {
			pConn = myCn.open(dbName);
		}
		Statement pStmt = null;
		try
		{
			pStmt = pConn.createStatement();

			pConn.setAutoCommit(false);
			String strsql = "";
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				String s1 = "";
				s1 = subEle.getName();

				strsql = tmpValue;
				strsql = GBTool.fcTrans(strsql);
				if (s1.equals("runsave"))
				{
					String[] arr = StringTools.split(strsql, ";");
					arr[0] = SqlParse.ModifyFormSaveLogic(req, arr[0]);
					cstmt = pConn.prepareCall(arr[0]);
					cstmt.setString(1, arr[1]);
					cstmt.setString(2, arr[2]);
					cstmt.executeUpdate();
				}
				else
				{
					strsql = SqlParse.ModifyFormSaveLogic(req, strsql);
					pStmt.executeUpdate(strsql);
				}
			}
			// One commit covers every child, so any failure rolls back all of them.
			pConn.commit();
		}
		catch (Exception e)
		{
			sTmp = e.getMessage();
			try
			{
				pConn.rollback();
			}
			catch (Exception ee)
			{
			}
		}
		finally
		{
			try
			{
				pConn.setAutoCommit(true);
				cstmt.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				pStmt.close();
			}
			catch (SQLException e)
			{
				pStmt = null;
				logger.info("关闭数据库状态对象出错！");
				e.printStackTrace();
			}
			try
			{
				pConn.close();
			}
			catch (SQLException e)
			{
				pConn = null;
				logger.info("关闭数据库连接出错！");
				e.printStackTrace();
			}
		}
		sTmp = SqlParse.bindCcid(sTmp);
		return sTmp;
	}
	/**
	 * Runs the SQL in the first child through dbUtil.executeSelect, on the "dbName" pool when
	 * given. It returns "" or the error message, after SqlParse.bindCcid.
	 */
	public String fc_insert()
	{
		String cc_form_instanceid_old = " ";
		cc_form_instanceid_old = req.getParameter("cc_form_instanceid");
		String strsql = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					strsql = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception e)
		{

		}
		strsql = GBTool.fcTrans(strsql);
		try
		{
			// If the form rewrite throws, the failure is only logged and the untransformed
			// statement runs.
			strsql = SqlParse.ModifyFormSaveLogic(req, strsql);
		}
		catch (Exception ee)
		{
			logger.info("RunForm.fc_insert:复杂SQL语句，转换失败！");
		}
		String sTmp = "";
		try
		{
			String dbName = req.getParameter("dbName");
			if(dbName == null || "".equals(dbName)) {
				dbUtil.executeSelect(strsql);
			} else {
				dbUtil.executeSelect(dbName,strsql);
			}
			
		}
		catch (Exception e)
		{
			sTmp = e.getMessage();
		}
		sTmp = SqlParse.bindCcid(sTmp);
		return sTmp;
	}
	/**
	 * Children give the SQL, page number and page size; page number and page size must parse as
	 * base-10 integers. Each row on the page becomes "<record>" with one "<fc>" per column, or
	 * "<fcnull>" when the column name is null. Values go through StringTools.repXml, and the
	 * result uses the "dbName" pool when that parameter is given.
	 */
	public String fc_select()
	{
		String strsql = "";
		String strPageNo = "";
		String strPageSize = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					strsql = tmpValue;
					break;
				case 1:
					strPageNo = tmpValue;
					break;
				case 2:
					strPageSize = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception e)
		{
		}
		int iPageNo = Integer.parseInt(strPageNo, 10);
		int iPageSize = Integer.parseInt(strPageSize, 10);
		strsql = GBTool.fcTrans(strsql);		
		StringBuffer strX = new StringBuffer();
		strX.append("<root>");
		String sTmp = "";
		int iField = 1;
		int iCount = 1;
		int i = 1;
		ResultSet rs = null;
		DBConn myCn = new DBConn();		
		
	
		String dbName = req.getParameter("dbName");
		Connection pConn;
		if(dbName == null || "".equals(dbName)) {
			pConn = myCn.open();
		} else {
			pConn = myCn.open(dbName);
		}
		
		Statement pStmt = null;
		try
		{
			pStmt = pConn.createStatement();
			rs = pStmt.executeQuery(strsql);
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next())
			{
				// i is one-based, so page 2 of size 10 keeps rows 11 to 20; page size -1 keeps
				// every row.
				if ((i > (iPageNo - 1) * iPageSize && i <= iPageNo * iPageSize) || iPageSize == -1)
				{
					strX.append("<record>");
					iCount = rsmd.getColumnCount();
					for (iField = 1; iField <= iCount; iField++)
					{
						String colName = rsmd.getColumnName(iField);
						if(colName==null){
							strX.append("<fcnull></fcnull>");				
						}else{
							String sT = rs.getString(iField);
							if (sT == null)
							{
								sT = "";
							}
							sT = StringTools.repXml(sT);
							strX.append("<fc>" + sT + "</fc>");
						}
					}
					strX.append("</record>");
				}
				i++;
			}
			// After the loop i is one past the last row, so decrementing gives the row count. That
			// count, not a page count, goes into "<pages>", and the element is omitted for an
			// empty result.
			if (--i > 0)
			{
				strX.append("<pages>" + i + "</pages>");
			}
			strX.append("</root>");		
		}
		catch (Exception e)
		{
			sTmp = e.getMessage();
			e.printStackTrace();
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				pStmt.close();
			}
			catch (SQLException e)
			{
				logger.info("关闭数据库状态对象失败！");
				e.printStackTrace();
			}
			try
			{
				pConn.close();
			}
			catch (SQLException e)
			{
				logger.info("关闭数据库连接失败！");
				e.printStackTrace();
			}
		}
		return strX.toString();
	}
	/**
	 * Builds "select <field> From <table>" from the first two children and runs it through dbUtil.
	 * It returns "" or the error message; the rows stay in dbUtil.
	 */
	public String fc_FieldToTable()
	{
		String sField = "";
		String sTable = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					sField = tmpValue;
					break;
				case 1:
					sTable = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception e)
		{
		}
		String strsql = "select " + sField + " From " + sTable;
		String sTmp = "";
		try
		{			
			dbUtil.executeSelect(strsql);
		}
		catch (Exception e)
		{
			sTmp = e.getMessage();
		}
		return sTmp;
	}
	/**
	 * Syncs the FC_TBLIST and FC_FLDLIST registry, on the default connection, with the "TA_"
	 * tables of the "dbName" pool or of the default pool. Tables and fields are inserted or
	 * updated, and registry rows that no longer match are deleted, in one transaction that commits
	 * at the end. New ids come from getRecNumNo with the tags "BCD" and "FCD" on its own
	 * connection, so those counters advance even if the sync rolls back. It returns "" or the
	 * error message.
	 */
	public String DataToFieldList()
	{
		String tabPattern = null;
		String strFilter = "";
		try
		{
			Element root = document.getRootElement();
			int count = 0;
			Iterator iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element subEle = (Element) iterator.next();
				String tmpValue = subEle.getText();
				switch (count)
				{
				case 0:
					tabPattern = tmpValue;
					break;
				case 1:
					strFilter = tmpValue;
					break;
				default:
					break;
				}
				count++;
			}
		}
		catch (Exception eee)
		{
		}
		String strX = "";
		ArrayList arrTab = new ArrayList();
		ArrayList arrTabStru = new ArrayList();
		ArrayList arrField = new ArrayList();
		ResultSet rs = null;
		ResultSet rs1 = null;
		DBConn myCn = new DBConn();
		DBConn myptCn = new DBConn();
		Connection ptConn = myptCn.open();
		
		String dbName = req.getParameter("dbName");
		Connection pConn;
		if(dbName == null || "".equals(dbName)) {
			pConn = myCn.open();
		} else {
			pConn = myCn.open(dbName);
		}
		dbName = (dbName == null ? "" : dbName );
		// 拼入SQL前转义单引号
		dbName = dbName.replace("'", "''");
		// Oracle stores '' as NULL: the default pool's rows have no dbname
		String dbNameCond = "".equals(dbName) ? "dbname is null" : "dbname = '" + dbName + "'";
		
		Statement pStmt = null;
		Statement pStmt2 = null;
		Statement tmpStmt = null;
		try
		{
			ptConn.setAutoCommit(false);
			pStmt = ptConn.createStatement();// the registry's deletes below also run when no TA_ table is left
			pStmt2 = pConn.createStatement();

			// Reads table names from Oracle's user_tables view on the target pool, keeping names
			// that start with "TA_", in name order.
			ResultSet rset = pStmt2.executeQuery("select t.TABLE_NAME from user_tables t where SUBSTR(T.TABLE_NAME,0,3) = 'TA_' ORDER BY T.TABLE_NAME");
			while (rset.next())
			{
				String tabName = rset.getString("TABLE_NAME");
				arrTab.add(tabName.toLowerCase());
				ResultSet rs2 = null;
				
				pStmt2 = pConn.createStatement();
				try
				{
					// "where 1=2" returns no rows but full column metadata; a table whose probe
					// fails is skipped and left out of arrTab.
					rs2 = pStmt2.executeQuery("select * from " + tabName + " where 1=2");
				}
				catch (Exception eee2)
				{
					continue;
				}
				pStmt = ptConn.createStatement();
				rs = pStmt.executeQuery("select * from FC_TBLIST where tbname='" + tabName + "' and " + dbNameCond);
				int tbid = 0;
				if (!rs.next())
				{
					tbid = getRecNumNo("BCD");
					pStmt.executeUpdate("insert into FC_TBLIST(tbid,tbname,chnname,tbtype,DBNAME) " +
							"values " +
							"('" + tbid + "','" + tabName + "','" + tabName + "','业务表','"+dbName+"')");
				}
				else
				{
					tbid = rs.getInt("tbid");
					pStmt.executeUpdate("update FC_TBLIST set tbname='" + tabName + "',DBNAME='"+dbName+"' where tbid='" + tbid + "'");
				}
				ResultSetMetaData rsmd = rs2.getMetaData();
				int iCount = rsmd.getColumnCount();
				for (int iField = 1; iField <= iCount; iField++)
				{
					String colName = rsmd.getColumnName(iField);
					// arrField holds column names across every table, so a field row survives the
					// cleanup below if any scanned table has a column of that name.
					arrTabStru.add(tabName.toLowerCase() + "," + colName.toLowerCase());
					if (!arrField.contains(colName.toLowerCase()))
					{
						arrField.add(colName.toLowerCase());
					}
					String colType = "字符";
					
						try
						{
							colType = rsmd.getColumnTypeName(iField);
						}
						catch (Exception e)
						{
						}
						// Type names are lowercased and mapped to a category. For example,
						// "DECIMAL" becomes "实数" with two decimals, and "INT" becomes "整数". A name
						// not listed, such as "number", ends up as "字符".
						colType = colType.toLowerCase();
						int fddec = 0;
						if (colType.equals("char") || colType.equals("varchar"))
						{
							colType = "字符";
						}
						if (colType.equals("decimal") || colType.equals("float") 
							|| colType.equals("numeric") || colType.equals("money")
							 || colType.equals("double") || colType.equals("real"))
						{
							colType = "实数";
							fddec = 2;
						}
						if (colType.equals("int") ||  colType.equals("integer") || colType.equals("smallint"))
						{
							colType = "整数";
						}
						if (colType.equals("date") || colType.equals("datetime") || colType.equals("smalldatetime"))
						{
							colType = "日期";
						}
						if (colType.equals("graphic") || colType.equals("vargraphic") || colType.equals("long vargraphic") || colType.equals("blob"))
						{
							colType = "图象";
						}
						if (colType.equals("clob") || colType.equals("dbclob") || colType.equals("text") || colType.equals("ntext"))
						{
							colType = "文本";
						}
						if (colType != "文本" && colType != "字符" && colType != "整数" && colType != "实数" && colType != "日期" && colType != "图象")
						{
							colType = "字符";
						}
						// The field size stored is the JDBC display size, not the declared
						// precision.
						int iFieldLen = rsmd.getColumnDisplaySize(iField);
						tmpStmt = ptConn.createStatement();
						rs1 = tmpStmt.executeQuery("select * from FC_FLDLIST where fdname='" + colName + "' " +
								"and tbid='" + tbid + "' and " + dbNameCond);
						if (rs1.next())
						{
							int fldid = rs1.getInt("fldid");
							tmpStmt.executeUpdate("update FC_FLDLIST set fdname='" + colName + "'," + "fdtype='" + colType + "',fdsize='" + String.valueOf(iFieldLen) + "',fddec='" + fddec + "' where fldid='" + fldid + "'");
						}
						else
						{
							int fldid = getRecNumNo("FCD");
							tmpStmt.executeUpdate("insert into FC_FLDLIST (fldid,tbid,fdname,chnname,fdtype,fdsize,fddec,dbname) values " +
									"('" + fldid + "','" + tbid + "','" + colName + "','" + colName + "','" + colType + "'," + String.valueOf(iFieldLen) + "," + fddec + ",'"+dbName+"')");
						}
						tmpStmt.close();
						
				}
				rs1.close();
			}
			tmpStmt = ptConn.createStatement();
			// This read is not limited by dbname, but each delete adds dbNameCond, so only rows of
			// the current pool are removed.
			rs = tmpStmt.executeQuery("select tbname from FC_TBLIST ");
			while (rs.next())
			{
				String tabName1 = rs.getString("tbname");
				if (!arrTab.contains(tabName1.toLowerCase()))
				{
					System.out.println(">>>>delete from FC_TBLIST where tbname='" + tabName1 + "' and " + dbNameCond);
					pStmt.executeUpdate("delete from FC_TBLIST where tbname='" + tabName1 + "' and " + dbNameCond);
				}
			}
			tmpStmt.close();
			
			tmpStmt = ptConn.createStatement();
			rs = tmpStmt.executeQuery("select fdname from FC_FLDLIST ");
			while (rs.next())
			{
				String fdName1 = rs.getString("fdname");
				if (!arrField.contains(fdName1.toLowerCase()))
				{
					System.out.println("delete from FC_FLDLIST where fdname='" + fdName1 + "' and " + dbNameCond);
					pStmt.executeUpdate("delete from FC_FLDLIST where fdname='" + fdName1 + "' and " + dbNameCond);
				}
			}
			tmpStmt.close();
			rs.close();
			rs.close();
			ptConn.commit();
		}
		catch (Exception eee)
		{
			try
			{
				ptConn.rollback();
			}
			catch (Exception iee)
			{
			}
			strX = eee.getMessage();
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception eee)
			{
			}
			try
			{
				pStmt.close();
			}
			catch (Exception e)
			{
				pStmt = null;
				logger.info("关闭数据库状态对象出错！");
				e.printStackTrace();
			}
			try
			{
				ptConn.close();
				pStmt2.close();
			}
			catch (SQLException e)
			{
				pStmt2 = null;
				logger.info("关闭数据库状态对象出错！");
				e.printStackTrace();
			}
			try
			{
				pConn.close();
			}
			catch (SQLException e)
			{
				pConn = null;
				logger.info("关闭数据库连接出错！");
				e.printStackTrace();
			}
		}
		return strX;
	}
	/**
	 * Always returns "" whatever the request holds.
	 */
	public static String demoCheck(HttpServletRequest req)
	{
		return "";
	}
}
