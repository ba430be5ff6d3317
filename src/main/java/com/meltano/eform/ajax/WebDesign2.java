/*
 * Reads the dataset definitions out of a form's XML text and records them in the TB_FORM_DATASTRU
 * table keyed by form id (djid). getFormDataStructList parses them with string searches plus dom4j
 * and yields FormDataStruct objects. Two consumers call it: getFormDataStructSql, which only
 * returns update or insert statements as strings, and saveFormDataStruct, which runs the same
 * changes with bound parameters. Both choose between update and insert by first selecting the
 * existing row. Both also record which dataset holds the upload attachment, clearing the flag on
 * every row of the form before setting it on one. getFormDataStruct and
 * getBusinessTableAndPrimaryByDjid read those rows back.
 */
package com.meltano.eform.ajax;

import com.meltano.eform.bean.FormDataStruct;
import com.meltano.eform.business.InstanceIdManager;
import com.frameworkset.common.poolman.PreparedDBUtil;
import com.frameworkset.orm.transaction.TransactionException;
import com.frameworkset.orm.transaction.TransactionManager;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.RollbackException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WebDesign2 {
	/**
	 * Overwritten by every getFormDataStructList call with the parsed dataset list XML.
	 */
	public Document document = null;
	public HttpServletRequest req = null;
	public HttpServletResponse res = null;
	private static final Logger logger = Logger.getLogger(WebDesign2.class
			.getName());

	/**
	 * 从表单xml中解析父子表dataset信息
	 * @param xmltext 表单xml
	 * @param djid
	 * @return dataset信息列表，解析失败时返回null
	 */
	public List getFormDataStructList(String xmltext, String djid) {
		// Type codes set below: 1 for multiResult "否", 2 for "是", 3 when absent or any other
		// value, 4 for an editor control entry.
		List list = new ArrayList();
		String datasetListXml = "";
		try {

			// Skips the 8 characters of "contxml=" plus one more character, which is the opening
			// quote of the value.
			datasetListXml = xmltext.substring(xmltext.indexOf("contxml=") + 9);
			// Adding 7, the length of "</root>", keeps the closing tag so the fragment parses as a
			// whole document.
			datasetListXml = datasetListXml.substring(0,
					datasetListXml.indexOf("</root>") + 7);

			// 禁止解析外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(new StringReader(datasetListXml));
			
        	Element root = document.getRootElement();
        	// Every child of each dataset element is taken as one dataset id, so one dataset
        	// element may yield several entries.
        	Iterator iterator = root.elementIterator("dataset");
        	while (iterator.hasNext()) {
        		
                Element element = (Element) iterator.next();
                
                Iterator iterator2 = element.elementIterator();
                while (iterator2.hasNext()) {   
                    Element element2 = (Element) iterator2.next();
            
        		String datasetId = element2.getText();
       
        		// The full definition is cut from the raw text, from "<fc:dataset id=" plus the id
        		// through "</fc:dataset>", which is 13 characters long.
        		String datasetXml = xmltext.substring(xmltext.indexOf("<fc:dataset id=" +datasetId));
        		datasetXml = datasetXml.substring(0,datasetXml.indexOf("</fc:dataset>") + 13);
        		
        		String saveastable = "";
        		if (datasetXml.indexOf("saveastable") != -1) {
        			// 13 skips "saveastable" (11 characters) plus the following =" so the value
        			// runs up to the next quote; the same offset works for "multiResult" below.
        			saveastable = datasetXml.substring(datasetXml.indexOf("saveastable") + 13);
        			saveastable = saveastable.substring(0, saveastable
        					.indexOf("\""));
        		}

        		String multiResult = "";
        		int ds_type = 3;

        		if (datasetXml.indexOf("multiResult") != -1) {

        			multiResult = datasetXml
        					.substring(datasetXml.indexOf("multiResult") + 13);
        			multiResult = multiResult.substring(0, multiResult.indexOf("\""));
        		}

        		if (multiResult.equals("否"))
        			ds_type =1;
        		else if (multiResult.equals("是"))
        			ds_type =2 ;
        		else
        			ds_type =3;

        		FormDataStruct formDataStruct = new FormDataStruct();
        		formDataStruct.setDjid(djid);
        		formDataStruct.setDS_ID(datasetId);
        		formDataStruct.setDS_TBNAME(saveastable);
        		formDataStruct.setDS_TYPE(ds_type);
        		list.add(formDataStruct);
        		logger.debug("djid:" + djid + " datasetId:" + datasetId+ " saveastable:" + saveastable + " ds_type:" + ds_type);
        	
        		
                }
               }
			
			
			//WebOffice中含有方正编辑控件的特殊处理
			if(xmltext.indexOf("controltype=\"gaEditor\"") != -1){
				
				// 20 is the length of "afxKmEditor.ocx' id=", and the value ends one character
				// before "style", dropping the separator that precedes it.
				String gaeditor =xmltext.substring(xmltext.indexOf("afxKmEditor.ocx' id=")+20);
					gaeditor =gaeditor.substring(0,gaeditor.indexOf("style")-1);
					FormDataStruct formDataStruct = new FormDataStruct();                
    				formDataStruct.setDjid(djid);
    				formDataStruct.setDS_ID(gaeditor);
    				formDataStruct.setDS_TBNAME("");
    				formDataStruct.setDS_TYPE(4);
    				list.add(formDataStruct);
    				logger.debug("djid:"+djid+" datasetId:"+gaeditor+" saveastable: "+" ds_type:4");
			}
			
			return list;
        		
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		// Reached only on a parse or reader-feature error; callers check for null.
		return null;
	}
	
	/**
	 * Builds the same changes as saveFormDataStruct but returns them as SQL strings for the caller
	 * to run, with values embedded through toLiteral instead of bound.
	 */
	public List getFormDataStructSql(String xmltext, String djid) {
		List sqlList = new ArrayList();
		List list = this.getFormDataStructList(xmltext, djid);
		PreparedDBUtil dbUtil = new PreparedDBUtil();
		try{
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
						FormDataStruct formDataStruct = (FormDataStruct)list.get(i);
						
						String sql_select = "select * from TB_FORM_DATASTRU t where t.djid = ?"
								+ " and t.DS_ID = ?";
						
						dbUtil.preparedSelect(sql_select);
						dbUtil.setString(1, djid);
						dbUtil.setString(2, formDataStruct.getDS_ID());
						dbUtil.executePrepared();
						// An existing row for this djid and dataset id is updated; otherwise a new
						// row with a fresh unique frmstru_id is inserted.
						if(dbUtil!=null&&dbUtil.size()>0){
							String sqlstr_update = "update TB_FORM_DATASTRU set ds_type = '"
								+ formDataStruct.getDS_TYPE() + "'," + "ds_tbname = "
								+ toLiteral(formDataStruct.getDS_TBNAME()) + " where ds_id="
								+ toLiteral(formDataStruct.getDS_ID()) + " and djid=" + toLiteral(djid);
						logger.debug("sqlstr_update:" + sqlstr_update);
						sqlList.add(sqlstr_update);
						}else{	
							String frmstru_id = InstanceIdManager.getUniqueId();
							String sqlstr_insert = "insert into TB_FORM_DATASTRU(frmstru_id,DJID,DS_ID,DS_TYPE,DS_TBNAME)"
								+ "values('"
								+ frmstru_id
								+ "',"
								+ toLiteral(formDataStruct.getDjid())
								+ ","
								+ toLiteral(formDataStruct.getDS_ID())
								+ ","
								+ formDataStruct.getDS_TYPE()
								+ ","
								+ toLiteral(formDataStruct.getDS_TBNAME()) + ")";
						logger.debug("sqlstr_insert:" + sqlstr_insert);
						sqlList.add(sqlstr_insert);
						}		
				}
			}
			
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		//附件信息存储
		if(0<xmltext.indexOf("controltype=\"upload\"")){
			
			String pk_fld = "";
			String pk_dataset = "";
			
			
			
			// Finds the end of the tag that holds the upload marker, then the last "<DIV" before
			// it, giving the whole opening tag of the upload control.
			int end = xmltext.indexOf(">", xmltext.indexOf("controltype=\"upload\"")) + 1;
			int begin = xmltext.lastIndexOf("<DIV",end);
			
			String uploadStr = xmltext.substring(begin, end);
			if(uploadStr.indexOf("pk_fld") != -1){
				// 8 and 12 are the attribute names "pk_fld" (6) and "pk_dataset" (10) plus the ="
				// that follows each.
				begin = uploadStr.indexOf("pk_fld") + 8;
				end = uploadStr.indexOf("\"", begin);
				pk_fld = uploadStr.substring(begin, end);
			}
			if(uploadStr.indexOf("pk_dataset") != -1){
				begin = uploadStr.indexOf("pk_dataset") + 12;
				end = uploadStr.indexOf("\"", begin);
				pk_dataset = uploadStr.substring(begin, end);
			}
			
			try {
				String sql_select = "SELECT * FROM tb_form_datastru t WHERE t.djid = ?"
									+ " and t.ds_id = ? AND t.ds_tbname IS NOT NULL";
				dbUtil.preparedSelect(sql_select);
				dbUtil.setString(1, djid);
				dbUtil.setString(2, pk_dataset);
				dbUtil.executePrepared();
				// The flag is recorded only when the named dataset already has a row with a table
				// name.
				if(dbUtil!=null&&dbUtil.size()>0){
					// All rows of the form are cleared first so that only the upload dataset ends
					// up with uploadattr 1, which getBusinessTableAndPrimaryByDjid relies on.
					String sqlstr_update = " UPDATE tb_form_datastru SET uploadattr = 0,ds_primary = null WHERE djid = "
											+ toLiteral(djid);
					sqlList.add(sqlstr_update);
					
					sqlstr_update = " UPDATE tb_form_datastru SET uploadattr = 1,ds_primary = "
						+ toLiteral(pk_fld) + " WHERE  djid=" + toLiteral(djid) +
						" AND ds_id = " + toLiteral(pk_dataset);
					sqlList.add(sqlstr_update);
				}
					
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return sqlList;
	}

	/**
	 * 根据djid保存父子表dataset信息
	 * @param xmltext 表单xml
	 * @param djid
	 */
	public void saveFormDataStruct(String xmltext, String djid) {
		// Performs the update-or-insert per dataset immediately, then records the upload
		// attachment dataset; exceptions are printed, not thrown.
		List list = this.getFormDataStructList(xmltext, djid);
		PreparedDBUtil dbUtil = new PreparedDBUtil();
		try{
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
						FormDataStruct formDataStruct = (FormDataStruct)list.get(i);
						
						String sql_select = "select * from TB_FORM_DATASTRU t where t.djid = ?"
								+ " and t.DS_ID = ?";
						
						dbUtil.preparedSelect(sql_select);
						dbUtil.setString(1, djid);
						dbUtil.setString(2, formDataStruct.getDS_ID());
						dbUtil.executePrepared();
						if(dbUtil!=null&&dbUtil.size()>0){
							String sqlstr_update = "update TB_FORM_DATASTRU set ds_type = ?,"
								+ "ds_tbname = ? where ds_id = ? and djid = ?";
						logger.info("sqlstr_update:" + sqlstr_update);
						
						PreparedDBUtil updateUtil = new PreparedDBUtil();
						updateUtil.preparedUpdate(sqlstr_update);
						// ds_type is bound as text here but as an int in the insert below.
						updateUtil.setString(1, String.valueOf(formDataStruct.getDS_TYPE()));
						updateUtil.setString(2, formDataStruct.getDS_TBNAME());
						updateUtil.setString(3, formDataStruct.getDS_ID());
						updateUtil.setString(4, djid);
						updateUtil.executePrepared();
						}else{	
							String frmstru_id = InstanceIdManager.getUniqueId();
							String sqlstr_insert = "insert into TB_FORM_DATASTRU(frmstru_id,DJID,DS_ID,DS_TYPE,DS_TBNAME)"
								+ "values(?,?,?,?,?)";
						logger.info("sqlstr_insert:" + sqlstr_insert);
						PreparedDBUtil insertUtil = new PreparedDBUtil();
						insertUtil.preparedInsert(sqlstr_insert);
						insertUtil.setString(1, frmstru_id);
						insertUtil.setString(2, formDataStruct.getDjid());
						insertUtil.setString(3, formDataStruct.getDS_ID());
						insertUtil.setInt(4, formDataStruct.getDS_TYPE());
						insertUtil.setString(5, formDataStruct.getDS_TBNAME());
						insertUtil.executePrepared();
						
						}		
				}
			}
		
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		//附件信息存储
		if(0<xmltext.indexOf("controltype=\"upload\"")){
			
			String pk_fld = "";
			String pk_dataset = "";
			
			
			
			int end = xmltext.indexOf(">", xmltext.indexOf("controltype=\"upload\"")) + 1;
			int begin = xmltext.lastIndexOf("<DIV",end);
			
			String uploadStr = xmltext.substring(begin, end);
			if(uploadStr.indexOf("pk_fld") != -1){
				begin = uploadStr.indexOf("pk_fld") + 8;
				end = uploadStr.indexOf("\"", begin);
				pk_fld = uploadStr.substring(begin, end);
			}
			if(uploadStr.indexOf("pk_dataset") != -1){
				begin = uploadStr.indexOf("pk_dataset") + 12;
				end = uploadStr.indexOf("\"", begin);
				pk_dataset = uploadStr.substring(begin, end);
			}
			// Only the attachment select, reset and set run inside this transaction; the dataset
			// updates and inserts above run outside it.
			TransactionManager tm = new TransactionManager();
			try {
				tm.begin();
				String sql_select = "SELECT * FROM tb_form_datastru t WHERE t.djid = ?"
									+ " and t.ds_id = ? AND t.ds_tbname IS NOT NULL";
				dbUtil.preparedSelect(sql_select);
				dbUtil.setString(1, djid);
				dbUtil.setString(2, pk_dataset);
				dbUtil.executePrepared();
				if(dbUtil!=null&&dbUtil.size()>0){
					// Clears every row of the form before flagging the one upload dataset, keeping
					// at most one flagged row per djid from this path.
					String sqlstr_update = " UPDATE tb_form_datastru SET uploadattr = 0,ds_primary = null WHERE djid = ?";
					PreparedDBUtil resetUtil = new PreparedDBUtil();
					resetUtil.preparedUpdate(sqlstr_update);
					resetUtil.setString(1, djid);
					resetUtil.executePrepared();
					
					sqlstr_update = " UPDATE tb_form_datastru SET uploadattr = 1,ds_primary = ?"
						+" WHERE  djid = ?"+
						" AND ds_id = ?";
					PreparedDBUtil primaryUtil = new PreparedDBUtil();
					primaryUtil.preparedUpdate(sqlstr_update);
					primaryUtil.setString(1, pk_fld);
					primaryUtil.setString(2, djid);
					primaryUtil.setString(3, pk_dataset);
					primaryUtil.executePrepared();
				}
				tm.commit();
			} catch (TransactionException e) {
				// On any failure the attachment changes are rolled back and the error is printed
				// rather than rethrown.
				try {
					tm.rollback();
				} catch (RollbackException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			catch (Exception e) {
				try {
					tm.rollback();
				} catch (RollbackException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		
	}
	
	
	
	/**
	 * 根据djid获取父子表dataset信息
	 * @param djid
	 * @return dataset信息列表
	 * @throws SQLException 
	 */
	public List getFormDataStruct(String djid) throws SQLException {
		// Returns only parent and child datasets (types 1 and 2), with all stored columns; an
		// empty list when none match.
		List list = new ArrayList();

		String sql = "select * from tb_form_datastru t where t.djid=?"
				+ " and (t.ds_type=1 or t.ds_type=2)";
		PreparedDBUtil dbUtil = new PreparedDBUtil();

		dbUtil.preparedSelect(sql);
		dbUtil.setString(1, djid);
		dbUtil.executePrepared();
		if (dbUtil != null && dbUtil.size() > 0) {
			for (int i = 0; i < dbUtil.size(); i++) {

				FormDataStruct formDataStruct = new FormDataStruct();
				formDataStruct.setDjid(djid);
				formDataStruct.setDS_ID(dbUtil.getString(i, "ds_id"));
				formDataStruct.setDS_SQL(dbUtil.getString(i, "ds_sql"));
				formDataStruct.setDS_TYPE(dbUtil.getInt(i, "ds_type"));
				formDataStruct.setDS_TBNAME(dbUtil.getString(i, "ds_tbname"));
				formDataStruct.setREMARK(dbUtil.getString(i, "remark"));
				formDataStruct.setUploadattr(dbUtil.getInt(i, "uploadattr"));
				formDataStruct.setDs_primary(dbUtil.getString(i, "ds_primary"));
				list.add(formDataStruct);
				
			}
			return list;
		}
		return list;
	}

	/**
	 * 获取业务表名以及主键(附件信息)
	 * @param djid
	 * @return 业务表名和主键
	 */
	public String[] getBusinessTableAndPrimaryByDjid(String djid)
			throws SQLException {
		// ret stays {null, null} when no row of the form has uploadattr 1.
		String[] ret = new String[2];
			
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer
					.append(
							"select t.ds_tbname,t.ds_primary from tb_form_datastru t where t.uploadattr=1 and t.djid=?");
			logger.info(stringBuffer.toString());
			PreparedDBUtil dbUtil = new PreparedDBUtil();
			dbUtil.preparedSelect(stringBuffer.toString());
			dbUtil.setString(1, djid);
			dbUtil.executePrepared();
			if (dbUtil != null && dbUtil.size() > 0) {
				// Only the first flagged row is read; saveFormDataStruct keeps at most one per
				// form.
				ret[0] = dbUtil.getString(0, "ds_tbname");
				ret[1] = dbUtil.getString(0, "ds_primary");
			}
		return ret;
	}

	/**
	 * Quotes a value for SQL by doubling embedded single quotes, e.g. it's becomes 'it''s'; a null
	 * value becomes the text 'null'.
	 */
	private static String toLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
