/*
 * Holds two separate query services. readimage checks access and lists the attachments whose djbh
 * and djsn match sKeyvalue and sKeyvalue1, returning them as root/rec/no XML. getTreeXml unescapes
 * the SQL held in sTablename and runs it, either on the default DBConn or on a connection
 * described by strConn. It then nests the rows into TreeNode elements, with each row's depth taken
 * from the length of its code in column 1. getLevel maps a code length to that depth. The result
 * set rs1 is a field, shared by the query loop and the finally block.
 */
package com.meltano.eform.ajax;

import com.meltano.eform.report.ext.DBConn;
import com.meltano.eform.util.Escape;
import com.meltano.eform.util.PathTool;
import com.meltano.eform.util.SqlParse;
import com.meltano.eform.util.StringTools;
import com.meltano.epp.util.EgpManager;
import com.meltano.security.AccessControl;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/*
 * 根据给出的参数返回指定的树结构数据
 */

public class uploaddoc1 {
	private static final Logger logger = Logger.getLogger(uploaddoc1.class
			.getName());
	/**
	 * 树结构查询语句
	 */
	public String sTablename = "";
	/**
	 * 关键值
	 */
	public String sKeyvalue = "";
	/**
	 * Second key, matched against djsn.
	 */
	public String sKeyvalue1 = "";
	/**
	 *   存文件路径
	 */
	public String subPath = "";

	/*
	 * 树形结构结果集
	 */
	private ResultSet rs1 = null;

	// 查询单据的附件清单，以xml形式返回
	public String readimage(HttpServletRequest req, HttpServletResponse res) {
		// 相对路径为temp        fceform/temp/
		 String APP_REAL_PATH = PathTool.ToPhyPath(req, subPath)+"/";
		 
		String rootPath = APP_REAL_PATH
				+ "fceform/temp/";
		// 默认扩展名
		String extName = ".doc";
		// 文件编号
		String m_attachid = "";
		// 原文件名
		String SourFileName = "";
		// 读出的文件输出地址
		String sRet2 = "";
		// 返回的文档地址
		String sRet1 = "";
		// 返回字符串
		String sRet = "";
		String sBz = "";
		String sFilepos="";
		try {
			PreparedDBUtil dbUtil = new PreparedDBUtil();
			AccessControl accessControl = AccessControl.getInstance(); 
			// The access check runs before any query, and its failure is handled by the catch
			// below.
			accessControl.checkAccess(req, res);			
			String app_id = accessControl.getCurrentSystemID();
			String app_user = "";

			// app_user is empty on both branches, so the table name is always plain FC_ATTACH.
			if (app_id.equalsIgnoreCase("module"))
				app_user = "";
			String sSql = "select filename,extend,attachid,bz,filepos from " + app_user
					+ "FC_ATTACH where djbh=? and djsn=?";
			dbUtil.preparedSelect(EgpManager.getAppDBName(), sSql);
			dbUtil.setString(1, sKeyvalue);
			dbUtil.setString(2, sKeyvalue1);
			dbUtil.executePrepared();
			if (dbUtil != null && dbUtil.size() > 0) {
				for (int j = 0; j < dbUtil.size(); j++) {
					SourFileName = dbUtil.getString(j, "filename");
					extName = dbUtil.getString(j, "extend");
					m_attachid = dbUtil.getString(j, "attachid");
					sBz = dbUtil.getString(j, "bz");
					sFilepos = dbUtil.getString(j,"filepos");
					sRet2 = m_attachid + extName;
					sRet1 = rootPath + sRet2.trim();
					// Each row yields five no elements in this order: filepos, filename, attachid,
					// extend, bz. Only filename, extend and bz pass through StringTools.repXml.
					// With no rows the result is "<root></root>".
					sRet = sRet + "<rec><no>" + sFilepos + "</no><no>" + StringTools.repXml(SourFileName)
							+ "</no><no>" + m_attachid + "</no><no>" + StringTools.repXml(extName)
							+ "</no><no>" + StringTools.repXml(sBz) + "</no></rec>";
				}
			}
			sRet = "<root>" + sRet + "</root>";
		} catch (Exception e) {
			// Any failure, including the access check, returns "" rather than partial XML.
			sRet = "";
			e.printStackTrace();
		}
		return sRet;
	}

	/**
	 * 根据查询结果生成树结构xml的客户端解析数据，节点级数由代码长度决定.
	 * 
	 * @param strConn
	 *            JDBC的链接参数，格式为:驱动程序类名,数据库链接,用户名,密码
	 * @return String 嵌套的TreeNode节点，text为名称，code为第三列的值
	 */
	public String getTreeXml(String strConn) {
		Connection tmpConn = null;
		Statement tmpStmt = null;
		StringBuffer sRet = new StringBuffer();
		String sCode = "";
		String sName = "";String sId = "";
		boolean bHaveId = true;
		int iCodeLen = 0;
		int iupLevel = 0;
		int icurLevel = 0;
		ArrayList<String> arrLevel = new ArrayList<String>();

		// 解码查询语句并替换其中的应用标识
		sTablename = Escape.unescape(sTablename);
		sTablename=SqlParse.replaceAppId(sTablename);
		DBConn myCn = new DBConn();
		// Connection对象
		Connection pConn = myCn.open();
		Statement pStmt = null;

		try {
			pStmt = pConn.createStatement();
			// An empty strConn uses the default connection. Otherwise strConn must split into
			// exactly four comma parts; any other count throws, and the message is returned.
			if (!strConn.equals("")) {
				String[] arr = StringTools.split(strConn, ",");
				if (arr.length == 4) {
					Class.forName(arr[0]);
					tmpConn = DriverManager.getConnection(arr[1], arr[2],
							arr[3]);
					tmpStmt = tmpConn.createStatement();
					rs1 = tmpStmt.executeQuery(sTablename);
				} else {
					throw new IllegalArgumentException("数据库的连接串："
							+ strConn + "配置不正确! ");
				}
			} else
				rs1 = pStmt.executeQuery(sTablename);
			while (rs1.next()) {
				// 记住上一个级数，与本级进行比较
				iupLevel = icurLevel;
				// Column 1 is the code that decides depth, column 2 the display text, and column 3
				// an optional id.
				sCode = rs1.getString(1).trim();
				sName = rs1.getString(2).trim();
				if(bHaveId)
				{
					// The first row whose third column cannot be read turns off the code attribute
					// for that row and every later row.
					try
					{
						sId = rs1.getString(3).trim();
					}catch(Exception e)
					{
						bHaveId = false;
					}
				}
				// 统计当前记录的长度
				iCodeLen = sCode.length();
				Integer o = new Integer(iCodeLen);
				// arrLevel keeps the distinct code lengths in rising order, stored as strings. A
				// length is appended only when it is longer than the last one, and a row's level
				// is that length's 1-based index.
				if (arrLevel.size() == 0) {
					arrLevel.add(o.toString());
					icurLevel = 1;
				} else {
					if (Integer.parseInt((arrLevel.get(arrLevel.size() - 1)
							.toString()), 10) < iCodeLen)
						arrLevel.add(o.toString());
					int tmp = getLevel(arrLevel, iCodeLen);
					// A row is skipped when its code length is not in the list and not longer than
					// the last entry, for example length 3 after lengths 2 and 4.
					if (tmp == -1)
						continue;
					icurLevel = tmp;
					// 第二条以上记录开始比较上条记录和与它的级数
					if (iupLevel >= icurLevel) {
						// 开始回溯，生成xml代码
						sRet.append("/>");
						for (int j = 0; j < iupLevel - icurLevel; j++) {
							sRet.append("</TreeNode>");
						}
					} else {
						sRet.append(">");
					}
				}
				sRet.append("<TreeNode text=\"" + sName + "\" ");
				if(bHaveId)
				{
					sRet.append("code=\"" + sId
							+ "\" ");
				}
			}
			// 添加最后的结尾标记，使界面完整
			if (sRet.length() > 0) {
				sRet.append("/>");
				for (int jj = 1; jj < icurLevel; jj++) {
					sRet.append("</TreeNode>");
				}
			}
			rs1.close();

		} catch (Exception ex) {
			// On error the exception message is returned in place of XML, and finally still
			// releases every resource.
			return ex.getMessage();
		} finally {
			// 关闭记录集
			try {
				// Closing a ResultSet that is already closed has no effect, so this close matters
				// only on the exception path.
				rs1.close();
			} catch (Exception e) {
			}
			if (!strConn.equals("")) {
				// 关闭状态对象
				try {
					tmpStmt.close();
				} catch (Exception e) {
				}
				// 关闭数据库连接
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
			} catch (Exception e1) {
				logger.info("关闭数据库连接出错！");
				logger.info(e1.getMessage());
			}
		}
		return sRet.toString();
	}

	/**
	 * 从级数数组中查找出当前记录的级数.
	 * 
	 * @param arrLevel
	 *            ArrayList 已经读出的级数清单
	 * @param iCodeLen
	 *            int 当前代码所占的位数
	 * @return int 对应的级数
	 */
	private int getLevel(ArrayList<String> arrLevel, int iCodeLen) {
		// Returns the 1-based position of iCodeLen in arrLevel, or -1 when no entry equals it.
		for (int i = 0; i < arrLevel.size(); i++) {
			if (Integer.parseInt((arrLevel.get(i).toString()), 10) == iCodeLen)
				return (i + 1);
		}
		return -1;
	}
}
