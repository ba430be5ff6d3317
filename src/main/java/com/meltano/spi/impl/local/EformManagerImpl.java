/*
 * Serves the eform service API by handing form metadata, attachment maps and instance ids to
 * business classes, and by running its own JDBC queries for workflow flags, form ids by remark,
 * office document bodies and attachments. Most query methods take a fresh connection from DBUtil
 * for the EGP database, bind parameters, and map rows into beans. They print and swallow
 * exceptions, then close the result set, statement and connection in a finally block, so a failure
 * yields a default result rather than an error. Before any SQL that embeds an app_id as a schema
 * prefix, checkSchema confirms that the schema exists.
 */
package com.meltano.spi.impl.local;

import com.meltano.eform.ajax.WebDesign2;
import com.meltano.eform.business.InstanceIdManager;
import com.meltano.eform.business.UploadManager;
import com.meltano.eform.formmanage.dbmanager.FormManager;
import com.meltano.epp.util.EgpManager;
import com.meltano.spi.api.EformManager;
import com.meltano.spi.bean.AttachInfo;
import com.meltano.spi.bean.Eform;
import com.meltano.spi.bean.OctlGwcsFileInfo;
import com.frameworkset.common.poolman.DBUtil;
import com.lutris.appserver.server.sql.DBConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

public class EformManagerImpl implements EformManager {
	private static final Logger logger = Logger.getLogger(EformManagerImpl.class.getName());
	/**
	 * One FormManager per instance, shared by getEformMessage and queryFormCtrls.
	 */
	private FormManager formManager = new FormManager();	
	public Eform getEformMessage(String djid) {
		return formManager.getEformMessage(djid);
	}

	public List queryFormCtrls(String formId, String wfid) {		
		return formManager.queryFormCtrls(formId, wfid);
	}

	/**
	 * 判断表单是否允许显示工作流按钮,根据表单定义中的procattr来判断
	 * 返回true显示,false不显示
	 */
	public boolean hasWorkFlowButton(String formDefId) {
		boolean hasButton = false;
		String strsql = "select t.procattr from tb_form t where t.djid=?";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DBUtil.getConection(EgpManager.getEgpDBName());
			stmt = con.prepareStatement(strsql);
			stmt.setString(1, formDefId);
			rs = stmt.executeQuery();
			// Only the first matching row is read. If there is no row or a SQL error occurs,
			// hasButton stays false.
			if (rs.next()) {
				int procattr = rs.getInt("procattr");
				// A procattr of exactly 1 shows the button. A SQL NULL comes back from getInt as
				// 0, so it hides the button.
				if(procattr ==1){
					hasButton = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try{
				rs.close();
			}catch(Exception e){}
			try{
				stmt.close();
			}catch(Exception e){}
			try{
				con.close();
			}catch(Exception e){}
		}
		return hasButton;
	}
	/**
	 * 判断表单是否允许显示工作流按钮,根据表单定义中的procattr来判断
	 * 返回true显示,false不显示
	 */
	public boolean hasWorkFlowButton(DBConnection dbcon,String formDefId) {
		boolean hasButton = false;
		String strsql = "select t.procattr from tb_form t where t.djid=?";
		try {
			PreparedStatement ps = dbcon.prepareStatement(strsql);
			ps.setString(1, formDefId);
			ResultSet rs = ps.executeQuery();		
			if(rs.next()){
				int procattr = rs.getInt("procattr");
				if(procattr ==1){
					hasButton = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		return hasButton;
	}
	/**
	 * 根据remark获取该remark下面的所有djid,以逗号分隔
	 */
	public String getDjidByRemark(String remark) {
		String djids ="";
		String strsql = "select t.djid from tb_form t where t.remark=?";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DBUtil.getConection(EgpManager.getEgpDBName());
			stmt = con.prepareStatement(strsql);
			stmt.setString(1, remark);
			rs = stmt.executeQuery();
			// Each row appends its djid plus a comma. For example, rows A and B build "A,B,", and
			// the trim below turns that into "A,B".
			while (rs.next()) {
				String djid = rs.getString("djid");
				djids += djid+",";
			}
		} catch (SQLException e) {
			// On a SQL error the two spaces lose their last character to the trim below, so the
			// method returns a single space. With no matching rows it returns the empty string.
			djids ="  ";
			e.printStackTrace();
		} finally {
			try{
				rs.close();
			}catch(Exception e){}
			try{
				stmt.close();
			}catch(Exception e){}
			try{
				con.close();
			}catch(Exception e){}
		}		
		if (djids.length() > 0) {
			djids = djids.substring(0, djids.length()-1);
		}
		return djids;
	}

	public List getFormDataStruct(String djid) {
		WebDesign2 design2 = new WebDesign2();
		List list = new ArrayList();
		try {
			// If WebDesign2 throws SQLException, the empty list created above is returned instead.
			list = design2.getFormDataStruct(djid);
		} catch (SQLException e) {			
			e.printStackTrace();
		}
		return list;
	}

	public Map getAllAttachment(String cc_form_instanceid, String djid) throws Exception {		
		UploadManager uploadManager = new UploadManager();
		return uploadManager.getAllAttachment(cc_form_instanceid, djid);
	}

	public OctlGwcsFileInfo getOctlGwcsFileInfo(String cc_form_instanceid,String app_id,boolean isWorkFlow) {
		OctlGwcsFileInfo octl = null;
		BLOB blob = null; 
		byte[] b = null; 
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		StringBuffer sql = new StringBuffer();
		// In workflow mode the file is found through tb_ctrl_office_run by form instance id in the
		// app_id schema. Otherwise a fixed recordid is read from the default schema, and there is
		// no parameter to bind.
		if(isWorkFlow){
			sql.append("select t1.filetype,t1.filebody,t1.filename,t1.filesize from ").append(app_id).append(".td_octl_gwcs_file t1,").append(app_id).
			append(".tb_ctrl_office_run t2 where t1.recordid=t2.ctrl_insid and t2.cc_form_instanceid=?");
		}else{		
			sql.append("select t.filetype,t.filebody from td_octl_gwcs_file t where t.recordid='w1'");
		}		
		try {
			con = DBUtil.getConection(EgpManager.getEgpDBName());
			if(isWorkFlow){
				// app_id is concatenated into the SQL text, not bound, so it must name an existing
				// schema. When it doesn't, checkSchema throws, and the outer catch leaves octl
				// null.
				checkSchema(con, app_id);
			}
			stmt = con.prepareStatement(sql.toString());	
			if(isWorkFlow){
				stmt.setString(1, cc_form_instanceid);
			}
			
			rs = stmt.executeQuery();
			// Only the first row is used. With no row, the method returns null.
			if (rs.next()) {								
				octl = new OctlGwcsFileInfo();
				octl.setFiletype(rs.getString("filetype"));	
				blob = (BLOB) rs.getBlob("filebody"); 
				byte[] temp = new byte[1024]; 
				InputStream is = null; 
				ByteArrayOutputStream swapStream= null; 
				try { 
				is = blob.getBinaryStream(); 
				swapStream= new ByteArrayOutputStream(); 
				int rc = 0; 
				// The BLOB is copied in chunks of up to 1024 bytes until read returns -1. A
				// 2500-byte body, for example, is copied as 1024, 1024 and 452 bytes.
				while ((rc = is.read(temp, 0, 1024)) != -1) { 
				swapStream.write(temp, 0, rc); 
				} 
				b = swapStream.toByteArray(); 
				octl.setFilebody( b);					
				octl.setFilename(rs.getString("filename"));
				octl.setFilesize(rs.getString("filesize"));
				}
				catch (Exception e) { 
				b = null; 
				e.printStackTrace(); 
				} 
				
			}
		}catch (Exception e) {
			b = null; 
			e.printStackTrace(); 
			
		}finally{
			try{
				rs.close();
			}catch(Exception e){}
			try{
				stmt.close();
			}catch(Exception e){}
			try{
				con.close();
			}catch(Exception e){}
		}
		return octl;
	}
	/**
	 * Returns one AttachInfo per fc_attach row matching both djbh and djsn, each holding the full
	 * attachment bytes. If an exception occurs, the rows gathered so far are returned.
	 */
	public List getAttachInfo(String djbh,String djsn,String app_id) {
		List list = new ArrayList();
		AttachInfo attachInfo = null;
		BLOB blob = null; 
		byte[] b = null; 
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		StringBuffer sql = new StringBuffer();
		
		sql.append("select t.attachid,t.attachcontent,t.extend,t.filename from ").append(app_id).append(".fc_attach t where t.djbh=?");
		sql.append(" and t.djsn=?");
		logger.info("sql:"+sql.toString());
		try {
			con = DBUtil.getConection(EgpManager.getEgpDBName());
			// As in getOctlGwcsFileInfo, app_id is used as a literal schema prefix, so it is
			// checked against the database metadata first.
			checkSchema(con, app_id);
			stmt = con.prepareStatement(sql.toString());	
			stmt.setString(1, djbh);
			stmt.setString(2, djsn);
			
			rs = stmt.executeQuery();
			while (rs.next()) {			
				attachInfo = new AttachInfo();
				attachInfo.setAttachid(rs.getString("attachid"));
				blob = (BLOB) rs.getBlob("attachcontent"); 			
				byte[] temp = new byte[1024]; 
				InputStream is = null; 
				ByteArrayOutputStream swapStream= null; 
				is = blob.getBinaryStream(); 
				swapStream= new ByteArrayOutputStream(); 
				int rc = 0; 
				while ((rc = is.read(temp, 0, 1024)) != -1) { 
				swapStream.write(temp, 0, rc); 
				} 
				b = swapStream.toByteArray(); 
				attachInfo.setAttachcontent(b);
				attachInfo.setExtend(rs.getString("extend"));
				attachInfo.setFilename(rs.getString("filename"));					
				list.add(attachInfo);
				
			}
		}catch (Exception e) {
			b = null; 
			e.printStackTrace(); 
			
		}finally{
			try{
				rs.close();
			}catch(Exception e){}
			try{
				stmt.close();
			}catch(Exception e){}
			try{
				con.close();
			}catch(Exception e){}
		}
		return list;
	}
	
	/**
	 * Scans the schema names from the connection metadata for a case-insensitive match with name.
	 * It returns on the first match and otherwise throws SQLException. The metadata result set is
	 * closed on both paths.
	 */
	private static void checkSchema(Connection con, String name) throws SQLException {
		ResultSet schemas = con.getMetaData().getSchemas();
		try {
			while (schemas.next()) {
				String schema = schemas.getString("TABLE_SCHEM");
				if (schema != null && schema.equalsIgnoreCase(name)) {
					return;
				}
			}
		} finally {
			schemas.close();
		}
		throw new SQLException("Unknown schema: " + name);
	}

	public static void main(String[] args) {
		
		
	}

	/**
	 * The session-based and no-argument variants both defer to InstanceIdManager.
	 */
	public String getFormInstanceId(HttpSession session) {		
		return InstanceIdManager.getFormInstanceId(session);
	}

	public String getFormInstanceId() {		
		return InstanceIdManager.getFormInstanceId();
	}

	public String getUniqueId() {
		return InstanceIdManager.getUniqueId();
	}

}
