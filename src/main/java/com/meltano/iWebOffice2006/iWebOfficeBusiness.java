/*
 * Answers one control message in place: operMsgObj reads OPTION, RECORDID and TEMPLATE, does the
 * matching database work and writes the reply (file body, status, named values or error text) back
 * into the same message object. Each database step opens its own connection from the dbName pool
 * and closes it in finally, so setDbName picks the pool for all of them. saveToTableDocument is a
 * separate call that marks a control instance as saved.
 */
package com.meltano.iWebOffice2006;

import DBstep.iMsgServer2000;

import com.frameworkset.common.poolman.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 办公文档控件信息包的业务处理，按 OPTION：
 * LOADFILE/SAVEFILE 打开、保存表单的办公文档（td_octl_gwcs_file，RECORDID 为 tb_ctrl_office_run 的控件实例 ctrl_insid），
 * LOADTEMPLATE 调入模板（td_octl_template_file，TEMPLATE 为模板 recordid），
 * LOADBOOKMARKS 调入模板书签（td_octl_template_bookmarks 与 TD_OCTL_BookMarks，书签名=书签内容），
 * SENDMESSAGE 留给调用者按 COMMAND 处理。表名前加 OfficerBean 的 APP_<id>. 前缀，连接取 dbName 数据源。
 */
public class iWebOfficeBusiness {
	private static final Logger logger = Logger.getLogger(iWebOfficeBusiness.class.getName());

	private iMsgServer2000 MsgObj;
	private OfficerBean officerBean;
	private String dbName;

	public iWebOfficeBusiness(iMsgServer2000 MsgObj, OfficerBean officerBean) {
		this.MsgObj = MsgObj;
		this.officerBean = officerBean;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public void operMsgObj() {
		String mOption = MsgObj.GetMsgByName("OPTION");
		String mRecordID = MsgObj.GetMsgByName("RECORDID");
		String mTemplate = MsgObj.GetMsgByName("TEMPLATE");
		logger.info(officerBean.getRemoteIp() + " " + mOption + " " + mRecordID + mTemplate);
		try {
			if ("LOADFILE".equalsIgnoreCase(mOption)) {
				MsgObj.MsgTextClear();
				answerFile(loadBody("select filebody from " + table("td_octl_gwcs_file") + " where recordid=?", mRecordID), "打开成功!", "打开失败!");
			} else if ("SAVEFILE".equalsIgnoreCase(mOption)) {
				// Body, file name, type and user are all read before the clears that follow.
				byte[] body = MsgObj.MsgFileBody();
				saveFile(mRecordID, MsgObj.GetMsgByName("FILENAME"), MsgObj.GetMsgByName("FILETYPE"),
						MsgObj.GetMsgByName("USERNAME"), body);
				MsgObj.MsgTextClear();
				MsgObj.MsgFileClear();
				MsgObj.SetMsgByName("STATUS", "保存成功!");
				// An empty error string is what every success path here sends.
				MsgObj.MsgError("");
			} else if ("LOADTEMPLATE".equalsIgnoreCase(mOption)) {
				MsgObj.MsgTextClear();
				answerFile(loadBody("select filebody from " + table("td_octl_template_file") + " where recordid=?", mTemplate), "打开模板成功!", "打开模板失败!");
			} else if ("LOADBOOKMARKS".equalsIgnoreCase(mOption)) {
				MsgObj.MsgTextClear();
				loadBookMarks(mTemplate);
				MsgObj.MsgError("");
			} else if (!"SENDMESSAGE".equalsIgnoreCase(mOption)) {
				MsgObj.MsgTextClear();
				MsgObj.MsgFileClear();
				MsgObj.MsgError("不支持的操作：" + mOption);
			}
		} catch (SQLException e) {
			logger.error(mOption, e);
			MsgObj.MsgTextClear();
			MsgObj.MsgFileClear();
			MsgObj.MsgError(mOption + "失败：" + e.getMessage());
		}
	}

	/**
	 * 记录该控件实例的文档已保存：文档在 td_octl_gwcs_file 中时，tb_ctrl_office_run 的状态置为 "1"。
	 */
	public boolean saveToTableDocument() {
		// Both placeholders take RECORDID. The exists test leaves status unchanged when no
		// document row is stored, so that case and an unknown ctrl_insid both return false.
		String sql = "update " + table("tb_ctrl_office_run") + " set status='1' where ctrl_insid=? and exists (select 1 from "
				+ table("td_octl_gwcs_file") + " f where f.recordid=?)";
		String mRecordID = MsgObj.GetMsgByName("RECORDID");
		Connection conn = null;
		try {
			conn = DBUtil.getConection(dbName);
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, mRecordID);
			ps.setString(2, mRecordID);
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			logger.error(sql, e);
			return false;
		} finally {
			close(conn);
		}
	}

	private String table(String name) {
		// Example: "APP_7." + "td_octl_gwcs_file" gives "APP_7.td_octl_gwcs_file"; a null name
		// leaves the bare table name.
		return (officerBean.getAppUserName() == null ? "" : officerBean.getAppUserName()) + name;
	}

	private void answerFile(byte[] body, String ok, String failed) {
		// A null body means no row was found or its filebody was null; the reply then carries no
		// file and the failure text.
		if (body != null) {
			MsgObj.MsgFileBody(body);
			MsgObj.SetMsgByName("STATUS", ok);
			MsgObj.MsgError("");
		} else {
			MsgObj.MsgFileClear();
			MsgObj.MsgError(failed);
		}
	}

	private byte[] loadBody(String sql, String id) throws SQLException {
		Connection conn = DBUtil.getConection(dbName);
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read.
			return rs.next() ? rs.getBytes(1) : null;
		} finally {
			close(conn);
		}
	}

	private void saveFile(String recordId, String fileName, String fileType, String userName, byte[] body) throws SQLException {
		Connection conn = DBUtil.getConection(dbName);
		try {
			// Saving replaces rather than updates: the old row for the record is deleted, then one
			// new row is inserted.
			PreparedStatement del = conn.prepareStatement("delete from " + table("td_octl_gwcs_file") + " where recordid=?");
			del.setString(1, recordId);
			del.executeUpdate();
			// filedate comes from the database's sysdate, not the application server's clock.
			PreparedStatement ins = conn.prepareStatement("insert into " + table("td_octl_gwcs_file")
					+ " (recordid,filename,filetype,filesize,filedate,filebody,username) values (?,?,?,?,sysdate,?,?)");
			ins.setString(1, recordId);
			ins.setString(2, fileName);
			ins.setString(3, fileType);
			// filesize is the byte length of the body as received, which requires a non-null body.
			ins.setInt(4, body.length);
			ins.setBytes(5, body);
			ins.setString(6, userName);
			ins.executeUpdate();
		} finally {
			close(conn);
		}
	}

	private void loadBookMarks(String template) throws SQLException {
		Connection conn = DBUtil.getConection(dbName);
		try {
			PreparedStatement ps = conn.prepareStatement("select b.bookmarkname,b.bookmarktext from " + table("td_octl_template_bookmarks")
					+ " t, " + table("TD_OCTL_BookMarks") + " b where t.bookmarkname=b.bookmarkname and t.recordid=? order by t.bookmarkid");
			ps.setString(1, template);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				MsgObj.SetMsgByName(rs.getString(1), rs.getString(2));
			}
		} finally {
			close(conn);
		}
	}

	/**
	 * Close failures are only logged, so they do not replace the result or exception of the work
	 * before them.
	 */
	private static void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error(e);
		}
	}
}
