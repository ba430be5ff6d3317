/*
 * Reads electronic-form records from the form and form-class tables and turns them into Eform
 * beans, paged ListInfo results, FormCtrl control beans or plain id lists. It also deletes
 * generated .jsp files. Most queries run through a fresh DBUtil on the pool named by
 * EgpManager.getEgpDBName(). Every list query hands its rows to dbutilToFormList, so they all
 * select the same column aliases. Exceptions are caught inside each method, which then returns an
 * empty bean, an empty list, an empty ListInfo or null, so callers rarely see a ManagerException.
 * The only shared state is the static logger.
 */
package com.meltano.eform.formmanage.dbmanager;

import com.meltano.eform.formmanage.vo.Eform;
import com.meltano.eform.formmanage.vo.FormCtrl;
import com.meltano.eform.report.ext.DBConn;
import com.meltano.epp.util.EgpManager;
import com.meltano.spi.api.IFormManager;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.common.poolman.PreparedDBUtil;
import com.frameworkset.common.tag.pager.ListInfo;
import com.lutris.appserver.server.sql.DBConnection;

import java.io.BufferedReader;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.CLOB;

import org.apache.log4j.Logger;

//与Form相关的数据库操作类
public class FormManager implements IFormManager
{
	/**
	 * Static logger shared by all methods and by main; it records the failures that the catch
	 * blocks swallow.
	 */
	private static Logger logger = Logger.getLogger(FormManager.class
			.getName());

	/**
	 * Doubles each single quote so the value stays inside its quoted literal; for example O'Neil
	 * becomes O''Neil. String.valueOf turns a null argument into the four-letter text null, so it
	 * is compared as that word and not as SQL NULL. The % and _ characters pass through unchanged
	 * and still act as wildcards in the LIKE clauses below.
	 */
	private static String escapeSql(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns the normal forms (dj_mtype 0) of one class, newest first, without paging. The join
	 * f.eform_id=c.ec_id means a form's eform_id holds its class id, which is why classID is
	 * compared with f.eform_id. Any failure leaves the returned list empty.
	 */
	public List getEformList(String classID) throws ManagerException
	{

		List list = new ArrayList();
		try
		{
			StringBuilder sqlB = new StringBuilder();
			sqlB.append("Select f.EFORM_ID as eform_id,f.djid as djid,f.cssfolder,f.STORE_TYPE as store_type,f.REMARK as remark,f.dj_name as dj_name,f.dj_ver as dj_ver,f.creator as creator,to_char(f.creattime,'yyyy-MM-dd hh24:mi') as creattime,f.publishstate as publishstate,to_char(f.publishtime,'yyyy-MM-dd hh24:mi') as publishtime,f.publisher as publisher,c.app_id as app_id from TB_FORM f,TB_FORM_CLASS c where f.eform_id=c.ec_id and f.eform_id='")
					.append(escapeSql(classID)).append(
							"' and f.dj_mtype=0 ORDER BY creattime DESC");
			String sql = sqlB.toString();
			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql);
			list = dbutilToFormList(dBUtil);
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * 根据单据编码查询该单据对应的表单所的所有控件
	 *
	 * @param formId
	 * @param wfid
	 * @return
	 */
	public List queryFormCtrls(String formId,String wfid){
		// Runs the control query on the default pool and leaves row mapping to getList. Only
		// SQLException is caught here, because getList catches its own mapping errors.
		List list = new ArrayList();
		try {
			DBUtil dbUtil  = new DBUtil();
			StringBuilder sqlBuffer = new StringBuilder();
			sqlBuffer.append("select * from TD_FORM_CTRLATTR where DJID= '").append(escapeSql(formId)).append("' and oid = '").append(escapeSql(wfid)).append("'");
			dbUtil.executeSelect(EgpManager.getEgpDBName(), sqlBuffer.toString());
			list = getList(dbUtil);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Same query and mapping as the pooled overload, but it runs on a connection the caller
	 * supplies and keeps. Only SQLException is caught, so a runtime error from the substring below
	 * reaches the caller.
	 */
	public List queryFormCtrls(DBConnection dbcon,String formId,String wfid){
		List list = new ArrayList();
		try {
			StringBuilder sqlBuffer = new StringBuilder();
			sqlBuffer.append("select * from TD_FORM_CTRLATTR where DJID= '").append(escapeSql(formId)).append("' and oid = '").append(escapeSql(wfid)).append("'");
			ResultSet rs = dbcon.executeQuery(sqlBuffer.toString());
			while(rs.next()){
				FormCtrl bean = new FormCtrl();
				bean.setId(rs.getString("CTRLATTR_ID"));
				String djid = rs.getString("DJID");
				bean.setFormId(djid);
				int len = djid.length();
				// CTRL_ID begins with the DJID plus two more characters, and the short id is what
				// follows them. For example, DJID "123" has length 3, so CTRL_ID "123xyname"
				// becomes substring(5), which is "name". A CTRL_ID shorter than len+2 throws
				// StringIndexOutOfBoundsException.
				bean.setCtrlId(rs.getString("CTRL_ID").substring(len + 2));
				bean.setExt_ctrlId(rs.getString("CTRL_ID"));
				bean.setOid(rs.getString("OID"));
				bean.setCtrName(rs.getString("CTRL_CNNAME"));
				bean.setFieldType(rs.getString("FIELD_TYPE"));
				bean.setInitValue(rs.getString("INIT_VALUE"));
				bean.setFieldDesc(rs.getString("FIELD_DESC"));
				list.add(bean);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Maps DBUtil rows to FormCtrl beans the same way as the DBConnection overload. A null or
	 * empty DBUtil yields an empty list. If a row fails, the beans mapped before it are still
	 * returned.
	 */
	private List getList(DBUtil dbUtil){
		List beans = new ArrayList();
		if(dbUtil == null || dbUtil.size() <= 0){
			return beans;
		}
		try {
			for(int i=0;i < dbUtil.size();i++){
				FormCtrl bean = new FormCtrl();
				bean.setId(dbUtil.getString(i, "CTRLATTR_ID"));
				String djid = dbUtil.getString(i, "DJID");
				bean.setFormId(djid);
				int len = djid.length();
				bean.setCtrlId(dbUtil.getString(i, "CTRL_ID").substring(len + 2));
				bean.setExt_ctrlId(dbUtil.getString(i, "CTRL_ID"));
				bean.setOid(dbUtil.getString(i, "OID"));
				bean.setCtrName(dbUtil.getString(i, "CTRL_CNNAME"));
				bean.setFieldType(dbUtil.getString(i, "FIELD_TYPE"));
				bean.setInitValue(dbUtil.getString(i, "INIT_VALUE"));
				bean.setFieldDesc(dbUtil.getString(i, "FIELD_DESC"));
				beans.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return beans;


	}

	/**
	 * Paged form of the class query. DBUtil fetches only the rows from offset up to maxPagesize
	 * and reports the full match count through getTotalSize. On failure the ListInfo comes back
	 * with no datas set.
	 */
	public ListInfo getEformList(String classID, long offset, int maxPagesize)
			throws ManagerException
	{

		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			StringBuilder sqlB = new StringBuilder();
			// Unlike the unpaged version, the timestamps here are formatted down to the second.
			sqlB.append("Select f.EFORM_ID as eform_id,f.djid as djid,f.cssfolder,f.STORE_TYPE as store_type,f.REMARK as remark,f.dj_name as dj_name,f.dj_ver as dj_ver,f.creator as creator,to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime,f.publishstate as publishstate,to_char(f.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime,f.publisher as publisher,c.app_id as app_id from TB_FORM f,TB_FORM_CLASS c where f.eform_id=c.ec_id and f.eform_id='")
					.append(escapeSql(classID)).append(
							"' and f.dj_mtype = 0 ORDER BY creattime DESC");
			String sql = sqlB.toString();
			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}

	/**
	 * 如果有多个符合条件，只返回第一个
	 */
	public Eform getEformMessage(String djid)
	{
		// Returns a new Eform, never null. Its fields stay unset when no normal form (dj_mtype 0)
		// matches, and when several rows match only the first is used. cssfolder is not selected,
		// so it is never filled here.
		Eform form = new Eform();
		StringBuilder str = new StringBuilder();
		str
				.append("select t.eform_id,t.djid,t.store_type,t.remark,t.dj_ver,t.dj_name,t.creator,to_char(t.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime,t.publishstate,");
		str
				.append("to_char(t.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime,t.publisher,b.app_id from tb_form t,tb_form_class b ");
		str.append("where t.dj_mtype=0 and djid='").append(escapeSql(djid)).append(
				"' and t.eform_id = b.ec_id");
		String sql = str.toString();
		DBUtil dBUtil = new DBUtil();
		try
		{
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql);
			if (dBUtil != null && dBUtil.size() > 0)
			{
				form.setDjid(dBUtil.getString(0, "djid"));
				form.setEform_id(dBUtil.getString(0, "eform_id"));
				form.setRemark(dBUtil.getString(0, "remark"));
				form.setStore_type(dBUtil.getString(0, "store_type"));
				form.setApp_id(dBUtil.getString(0, "app_id"));
				form.setDj_name(dBUtil.getString(0, "dj_name"));
				form.setDj_ver(dBUtil.getString(0, "dj_ver"));
				form.setCreator(dBUtil.getString(0, "creator"));
				form.setCreattime(dBUtil.getString(0, "creattime"));
				form.setPublishState(dBUtil.getString(0, "publishstate"));
				form.setPublishTime(dBUtil.getString(0, "publishtime"));
				form.setPublisher(dBUtil.getString(0, "publisher"));
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		return form;
	}
	public Eform getAllEformMessage(String djid)
	{
		// Same lookup as getEformMessage but without the dj_mtype filter, so a form of any type
		// can be returned.
		Eform form = new Eform();
		StringBuilder str = new StringBuilder();
		str
				.append("select t.eform_id,t.djid,t.store_type,t.remark,t.dj_ver,t.dj_name,t.creator,to_char(t.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime,t.publishstate,");
		str
				.append("to_char(t.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime,t.publisher,b.app_id from tb_form t,tb_form_class b ");
		str.append("where djid='").append(escapeSql(djid)).append(
				"' and t.eform_id = b.ec_id");
		String sql = str.toString();
		DBUtil dBUtil = new DBUtil();
		try
		{
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql);
			if (dBUtil != null && dBUtil.size() > 0)
			{
				form.setDjid(dBUtil.getString(0, "djid"));
				form.setEform_id(dBUtil.getString(0, "eform_id"));
				form.setRemark(dBUtil.getString(0, "remark"));
				form.setStore_type(dBUtil.getString(0, "store_type"));
				form.setApp_id(dBUtil.getString(0, "app_id"));
				form.setDj_name(dBUtil.getString(0, "dj_name"));
				form.setDj_ver(dBUtil.getString(0, "dj_ver"));
				form.setCreator(dBUtil.getString(0, "creator"));
				form.setCreattime(dBUtil.getString(0, "creattime"));
				form.setPublishState(dBUtil.getString(0, "publishstate"));
				form.setPublishTime(dBUtil.getString(0, "publishtime"));
				form.setPublisher(dBUtil.getString(0, "publisher"));
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		return form;
	}
	public ListInfo getEformListByStatus(String classID, String status,
			long offset, int maxPagesize) throws ManagerException
	{

		// Pages the normal forms of a class that have an exact publishstate. The query has no
		// ORDER BY, so the database decides the row order and the makeup of each page.
		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			StringBuilder sqlB = new StringBuilder();
			sqlB.append("Select f.EFORM_ID as eform_id,f.djid as djid,f.cssfolder,f.STORE_TYPE as store_type,f.REMARK as remark,f.dj_name as dj_name,f.dj_ver as dj_ver,f.creator as creator,to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime,f.publishstate as publishstate,to_char(f.publishtime,'yyyy-mm-dd Hh24:mi:ss') as publishtime,f.publisher as publisher,c.app_id as app_id from TB_FORM f,TB_FORM_CLASS c where f.eform_id=c.ec_id and f.eform_id='")
					.append(escapeSql(classID)).append("' and f.publishstate='").append(
							escapeSql(status)).append("' and f.dj_mtype=0");
			String sql = sqlB.toString();
			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}

	public ListInfo getEformTemplateByClassId(String classID, long offset,
			int maxPagesize) throws ManagerException
	{

		// Pages the dj_mtype 1 forms of one class. As with the status query, there is no ORDER BY.
		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			StringBuilder sqlB = new StringBuilder();
			sqlB.append("Select f.EFORM_ID as eform_id,f.djid as djid,f.cssfolder,f.STORE_TYPE as store_type,f.REMARK as remark,f.dj_name as dj_name,f.dj_ver as dj_ver,f.creator as creator,to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime,f.publishstate as publishstate,to_char(f.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime,f.publisher as publisher,c.app_id as app_id from TB_FORM f,TB_FORM_CLASS c where f.eform_id=c.ec_id and f.eform_id='")
					.append(escapeSql(classID)).append("' and f.dj_mtype=1");
			String sql = sqlB.toString();
			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}

	public ListInfo getEformTemplateFromApp(String appID, String djId,
			String djName, long offset, int maxPagesize) throws ManagerException
	{

		// Searches dj_mtype 1 forms across classes. Each argument that is null leaves its filter
		// out, so passing all nulls pages every such form.
		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			String sql = "SELECT f.eform_id as eform_id, "
					+ "      f.djid as djid,f.cssfolder, "
					+ "      f.store_type as store_type, "
					+ "      f.remark as remark, "
					+ "      f.dj_name as dj_name, "
					+ "      f.dj_ver as dj_ver, "
					+ "      f.creator as creator, "
					+ "      to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime, "
					+ "      f.publishstate as publishstate, "
					+ "      to_char(f.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime, "
					+ "      f.publisher as publisher, "
					+ "      c.app_id as app_id "
					+ "FROM tb_form f,tb_form_class c " + "WHERE f.eform_id=c.ec_id " + " AND f.dj_mtype=1";

			if(appID != null)
				sql += " AND c.app_id='" + escapeSql(appID) + "'";
			if( djId != null ) {
				// Oracle's to_char with a twenty-zero mask left-pads the number with zeros after a
				// sign space, so djid 42 becomes " 00000000000000000042". The LIKE then matches
				// djId anywhere in that text, so "42" finds it.
				sql += " AND to_char(djid,'00000000000000000000') LIKE '%" + escapeSql(djId) + "%'";
			}
			if( djName != null ){
				sql += " AND f.dj_name LIKE '%" + escapeSql(djName) + "%'";
			}
			sql +="  ORDER BY creattime DESC ";

			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}

	public ListInfo getEformTemplateFromAppNew(String appID,String class_id, String djId,
			String djName, long offset, int maxPagesize) throws ManagerException
	{

		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			// The subquery walks tb_form_class from class_id down through every class whose
			// ec_upid points at a class already reached, keeping those with the given app_id. c is
			// tied to the query only by the app_id filter and is not joined to f, so each form
			// repeats once per matching class row. DISTINCT folds those identical rows into one.
			String sql = "SELECT distinct f.eform_id as eform_id, "
					+ "      f.djid as djid,f.cssfolder, "
					+ "      f.store_type as store_type, "
					+ "      f.remark as remark, "
					+ "      f.dj_name as dj_name, "
					+ "      f.dj_ver as dj_ver, "
					+ "      f.creator as creator, "
					+ "      to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime, "
					+ "      f.publishstate as publishstate, "
					+ "      to_char(f.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime, "
					+ "      f.publisher as publisher, "
					+ "      c.app_id as app_id "
					+ "FROM tb_form f,tb_form_class c " +"WHERE f.eform_id in (select ec_id from tb_form_class z where z.app_id='"+escapeSql(appID)+"'"
					+"  start with z.ec_id='" + escapeSql(class_id)+"'"
					+" connect by prior ec_id=ec_upid) "+" AND f.dj_mtype=1";

			// The app_id is also applied to c, which limits the unjoined class rows that DISTINCT
			// must fold.
			if(appID != null)
				sql += " AND c.app_id='" + escapeSql(appID) + "'";
			if( djId != null ) {
				sql += " AND to_char(djid,'00000000000000000000') LIKE '%" + escapeSql(djId) + "%'";
			}
			if( djName != null ){
				sql += " AND f.dj_name LIKE '%" + escapeSql(djName) + "%'";
			}
			sql +="  ORDER BY creattime DESC ";

			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}

	/**
	 * Builds one Eform per row, in row order, including cssfolder. Every query passed here selects
	 * cssfolder and the aliases read below. A SQLException from DBUtil propagates to the calling
	 * method's catch block.
	 */
	private List dbutilToFormList(DBUtil dBUtil) throws SQLException
	{

		List list = new ArrayList();
		for (int i = 0; i < dBUtil.size(); i++)
		{
			Eform form = new Eform();
			form.setDjid(dBUtil.getString(i, "djid"));
			form.setEform_id(dBUtil.getString(i, "eform_id"));
			form.setRemark(dBUtil.getString(i, "remark"));
			form.setStore_type(dBUtil.getString(i, "store_type"));
			form.setApp_id(dBUtil.getString(i, "app_id"));
			form.setDj_name(dBUtil.getString(i, "dj_name"));
			form.setDj_ver(dBUtil.getString(i, "dj_ver"));
			form.setCreator(dBUtil.getString(i, "creator"));
			form.setCreattime(dBUtil.getString(i, "creattime"));
			form.setPublishState(dBUtil.getString(i, "publishstate"));
			form.setPublishTime(dBUtil.getString(i, "publishtime"));
			form.setPublisher(dBUtil.getString(i, "publisher"));
			form.setCssfolder(dBUtil.getString(i, "cssfolder"));
			list.add(form);

		}
		return list;
	}

	/**
	 * Looks up a class name by its id. It returns an empty string when no row matches or the query
	 * fails.
	 */
	public String getTypeName(String typeid)
	{
		String typename = "";
		DBUtil dBUtil = new DBUtil();
		String sql = "select EC_NAME from tb_form_class where EC_ID='" + escapeSql(typeid)
				+ "'";
		try
		{
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql);
			if (dBUtil != null && dBUtil.size() > 0)
				typename = dBUtil.getString(0, "EC_NAME");
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		return typename;
	}

	/**
	 * Reads the first column (DJ_log) of the first matching row as an int. It returns 0 when no
	 * form matches or a SQLException occurs.
	 */
	public int getIslog(String djid)
	{
		int islog = 0;
		DBUtil dBUtil = new DBUtil();
		String sql = "select DJ_log from tb_form where djid='" + escapeSql(djid) + "'";
		try
		{
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql);
			if (dBUtil != null && dBUtil.size() > 0)
				islog = dBUtil.getInt(0, 0);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		return islog;
	}

	public ListInfo getEformList(String classID, String djId, String djName,
			long offset, int maxPagesize) throws ManagerException
	{

		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			// The inner join to fc_billzl drops forms that have no bill row. It also makes djId
			// match against d.djsn rather than against the form's djid.
			String sql = " SELECT f.eform_id as eform_id, "
					+ "       f.djid as djid,f.cssfolder, "
					+ "       f.store_type as store_type, "
					+ "       f.remark as remark, "
					+ "       f.dj_name as dj_name, "
					+ "       f.dj_ver as dj_ver, "
					+ "       f.creator as creator, "
					+ "       to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime, "
					+ "       f.publishstate as publishstate, "
					+ "       to_char(f.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime, "
					+ "       f.publisher as publisher, "
					+ "       c.app_id as app_id "
					+ "FROM tb_form f,tb_form_class c,fc_billzl d "
					+ "WHERE f.eform_id=c.ec_id "
					+ "AND f.djid = d.djid AND f.dj_mtype = 0 ";
			if (classID != null) {
				// classID is optional here, unlike the other class queries. A null omits the class
				// filter.
				sql += " AND f.eform_id='" + escapeSql(classID) + "'";
			}
			if( djId != null ) {
				sql += " AND d.djsn LIKE '%" + escapeSql(djId) + "%'";
			}
			if( djName != null ){
				sql += " AND f.dj_name LIKE '%" + escapeSql(djName) + "%'";
			}
			sql += "  ORDER BY creattime DESC ";

			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}

	public ListInfo getEformListFromApp(String appID, String djId,
			String djName, long offset, int maxPagesize) throws ManagerException
	{

		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			// Same as the five-argument getEformList, but it filters by the class's app_id instead
			// of the form's class id.
			String sql = " SELECT f.eform_id as eform_id, "
					+ "       f.djid as djid,f.cssfolder, "
					+ "       f.store_type as store_type, "
					+ "       f.remark as remark, "
					+ "       f.dj_name as dj_name, "
					+ "       f.dj_ver as dj_ver, "
					+ "       f.creator as creator, "
					+ "       to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime, "
					+ "       f.publishstate as publishstate, "
					+ "       to_char(f.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime, "
					+ "       f.publisher as publisher, "
					+ "       c.app_id as app_id "
					+ "FROM tb_form f,tb_form_class c,fc_billzl d "
					+ "WHERE f.eform_id=c.ec_id "
					+ "AND f.djid = d.djid AND f.dj_mtype = 0 ";
			if (appID != null)
			{
				sql += " AND c.app_id='" + escapeSql(appID) + "'";
			}
			if (djId != null)
			{
				sql += " AND d.djsn LIKE '%" + escapeSql(djId) + "%'";
			}
			if (djName != null)
			{
				sql += " AND f.dj_name LIKE '%" + escapeSql(djName) + "%'";
			}
			sql += "  ORDER BY creattime DESC ";

			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}


	public ListInfo getEformListFromAppNew(String appID,String class_id, String djId,
			String djName, long offset, int maxPagesize) throws ManagerException
	{

		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try
		{
			// Combines the class-subtree subquery from getEformTemplateFromAppNew with the
			// fc_billzl join, for normal forms (dj_mtype 0). DISTINCT folds the repeats caused by
			// the unjoined class table c.
			String sql = " SELECT distinct f.eform_id as eform_id, "
					+ "       f.djid as djid,f.cssfolder, "
					+ "       f.store_type as store_type, "
					+ "       f.remark as remark, "
					+ "       f.dj_name as dj_name, "
					+ "       f.dj_ver as dj_ver, "
					+ "       f.creator as creator, "
					+ "       to_char(f.creattime,'yyyy-mm-dd hh24:mi:ss') as creattime, "
					+ "       f.publishstate as publishstate, "
					+ "       to_char(f.publishtime,'yyyy-mm-dd hh24:mi:ss') as publishtime, "
					+ "       f.publisher as publisher, "
					+ "       c.app_id as app_id "
					+ "FROM tb_form f,tb_form_class c,fc_billzl d "
					+ "WHERE f.eform_id in (select ec_id from tb_form_class z where z.app_id='"+escapeSql(appID)+"'"
					+"  start with z.ec_id='" + escapeSql(class_id)+"'"
					+" connect by prior ec_id=ec_upid) "
					+ "AND f.djid = d.djid AND f.dj_mtype = 0 ";
			// Logs the app id and the final SQL, which makes it possible to see which optional
			// filters were applied.
			logger.info("appID:" + appID + " ; appID!=null:" + ( appID!=null));
			if (appID != null)
			{
				sql += " AND c.app_id='" + escapeSql(appID) + "'";
			}
			if (djId != null)
			{
				sql += " AND d.djsn LIKE '%" + escapeSql(djId) + "%'";
			}
			if (djName != null)
			{
				sql += " AND f.dj_name LIKE '%" + escapeSql(djName) + "%'";
			}
			sql += "  ORDER BY creattime DESC ";
			logger.info("sql:" + sql);
			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(EgpManager.getEgpDBName(), sql, offset,
					maxPagesize);
			list = dbutilToFormList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e)
		{
			logger.info(e.getMessage());
			logger.error(e);
			e.printStackTrace();
		}
		return listInfo;
	}


	/**
	 * 批量删除表单文件
	 *
	 * @param appID
	 * @param delType
	 * @param folderPath
	 * @return
	 * @throws ManagerException
	 */
	public String clearAppForms(String appID, String delType, String folderPath)
			throws ManagerException
	{
		String retValue = "";
		String sql = "";
		String fileName = "";
		String filePath = "";
		File oFile = null;
		int count = 0;

		try
		{

			// delType "1" and "2" select the same rows. Any other value leaves sql empty, so
			// nothing is deleted and the count stays 0.
			if ("1".equals(delType))
			{
				sql = "SELECT a.djid as djid FROM tb_form a,tb_form_class b WHERE a.eform_id=b.ec_id ";
			} else if ("2".equals(delType))
			{
				sql = "SELECT a.djid as djid FROM tb_form a,tb_form_class b WHERE a.eform_id=b.ec_id ";
			}
			if (sql.length() > 0)
			{
				// A null appID takes the forms of every app.
				if (appID != null)
					sql += " AND b.app_id=?";
				PreparedDBUtil dBUtil = new PreparedDBUtil();
				dBUtil.preparedSelect(EgpManager.getEgpDBName(), sql);
				if (appID != null)
					dBUtil.setString(1, appID);
				dBUtil.executePrepared();
				for (int i = 0; i < dBUtil.size(); i++)
				{
					fileName = dBUtil.getString(i, "djid");
					// folderPath is joined directly to the file name, so it must end with a
					// separator. For example, "/forms/" and djid "1001" give "/forms/1001.jsp".
					filePath = folderPath + fileName + ".jsp";
					oFile = new File(filePath);
					// count grows for each file that existed before delete was called. The boolean
					// that delete returns is not checked.
					if (oFile.exists())
					{
						oFile.delete();
						count++;
					}
				}
			}

			// This success text is returned even when delType matched nothing; it then reports 0
			// files.
			retValue = "成功删除 " + count + " 个表单文件";
		} catch (Exception e)
		{
			retValue = "删除表单失败：" + e.getMessage();
			e.printStackTrace();
		}
		return retValue;
	}


	/**
	 * 根据djid匹配查询fc_billzl的xml元数据 提取其中的表单id
	 *
	 * @param djid
	 */
	public List<String> getIdsFromFormByDJID(String djid){
		Connection pConn = null; // 数据库连接
		PreparedStatement pStmt = null; // 数据库状态对象
	    try {
	    	// Only the first fc_billzl row for the djid is read. The list is returned from inside
	    	// the loop as soon as a line yields a contxml match, and null is returned otherwise.
	    	List<String> retList = new ArrayList<String>();//返回集
			DBConn myCn = new DBConn();
			pConn = myCn.open();//打开一个连接
			pStmt = pConn.prepareStatement("select xmltext from fc_billzl t where t.djid=?");
			pStmt.setString(1, djid);
			ResultSet rs = pStmt.executeQuery();
			CLOB clob;
			if (rs.next()) {//只取第一行
				// The cast to oracle.sql.CLOB works only when the connection from DBConn comes
				// from the Oracle driver.
				clob = (CLOB)rs.getClob("XMLTEXT");
				BufferedReader   in   =   new   BufferedReader(clob.getCharacterStream());
		        String tmp = null;
		        //第一次用正则匹配模式串，取出contxml="..."
		        String ContxmlregEx = "contxml=\".*?\"";
		        Pattern ContxmlregExP = Pattern.compile(ContxmlregEx);
		        Matcher m;
		        //对每一行进行匹配，只要有一行匹配到了就行啦，目的是获取模式串中的内容
		        while ((tmp = in.readLine()) != null) {
		        	m = ContxmlregExP.matcher(tmp);
		        	if (m.find()) {
		        		//第二次用正则匹配模式串,得到一个个的<id>..</id>
		        		String IDregEx = "<id>(.*?)</id>";
		        		Pattern   IDregExP   =   Pattern.compile(IDregEx);
		        		// m.group() still includes the contxml=" prefix and the closing quote,
		        		// which the id pattern ignores. On contxml="<id>a</id><id>b</id>" the
		        		// reluctant group yields "a" and then "b", not one span covering both.
		        		Matcher idm = IDregExP.matcher(m.group());//对contxml内容进行匹配
		        		while (idm.find()) {
		        			retList.add(idm.group(1));
		        		}
		        		// Only the first line containing contxml is used; any later lines are not
		        		// read.
		        		return retList;
		        	}
		        }
			}
	    }catch(Exception e){
	    	e.printStackTrace();
        }finally{//不管正常还是异常，都要关闭连接、创建的对象
        	// Runs on every path, including the early return. It closes the statement and then the
        	// connection, and each close has its own catch so that a failure in one does not skip
        	// the other.
        	try {
        		pStmt.close();
        	} catch (SQLException e1) {
        		pStmt = null;
        		logger.error("关闭数据库状态对象出错！");
        		e1.printStackTrace();
        	}
        	try {
        		pConn.close();
        	} catch (SQLException e) {
        		pConn = null;
        		logger.error("关闭数据库连接出错！");
        		e.printStackTrace();
        	}
        }
        // Reached when there is no row, no line contains contxml, or an exception was caught.
        return null;
	}
	public static void main(String[] args) {
		// Manual entry point. It runs the id extraction for one fixed djid and logs the first id
		// it finds.
		FormManager fm = new FormManager();
		List ls = fm.getIdsFromFormByDJID("20090611173235718572");
		logger.info(ls.get(0));
	}
}
