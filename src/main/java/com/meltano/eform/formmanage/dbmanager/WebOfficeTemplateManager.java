/*
 * Lists WebOffice template files page by page, reading its filter values from the current request.
 * The paged getDataList cleans the orgID, recordID and fileName parameters and hands them to
 * getTemplateFromApp. That method checks the session and builds one Oracle SQL string from the
 * filters and the user's rights. It then runs a page query and a count query on a single
 * iDBManager2000 connection. Failures are logged, and the caller gets an empty or partly filled
 * ListInfo instead of an exception.
 */
package com.meltano.eform.formmanage.dbmanager;

import com.meltano.config.ConfigManager;
import com.meltano.eform.formmanage.vo.WebOfficeTemplate;
import com.meltano.iWebOffice2006.iDBManager2000;
import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.entity.Permission;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.meltano.sysmgrcore.manager.db.ResManagerImpl;
import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WebOfficeTemplateManager extends DataInfoImpl  {
	private static Logger logger = Logger.getLogger(FormManager.class.getName());
	
	/**
	 * Returns null; only the paged overload below builds a list.
	 */
	protected ListInfo getDataList(String sortKey, boolean desc) {
		return null;
	}
	
	protected ListInfo getDataList(String sortKey, boolean desc, long offset, int maxPagesize ) {
		ListInfo listInfo = new ListInfo();
		
		String orgID = request.getParameter("orgID");
		String recordID = request.getParameter("recordID");
		String fileName = request.getParameter("fileName");
		// Empty text, or the word null in any case, counts as an absent filter and becomes a real
		// null.
		if(orgID != null && (orgID.length() == 0 || "null".equalsIgnoreCase(orgID)))
			orgID = null;
		if(recordID != null && (recordID.length() == 0 || "null".equalsIgnoreCase(recordID)))
			recordID = null;
		if(fileName != null && (fileName.length() == 0 || "null".equalsIgnoreCase(fileName)))
			fileName = null;
	
		// A failure thrown out of getTemplateFromApp, such as from the access check, is logged,
		// and the empty ListInfo created above is returned.
		try {
			listInfo = getTemplateFromApp(orgID,recordID,fileName, offset, maxPagesize);
		} catch (Exception e) {
			logger.info(e.getMessage());
			e.printStackTrace();
		}
		return listInfo;
	}
	
	
	/**
	 * Returns one page of WebOfficeTemplate rows together with the total row count. If the
	 * connection cannot be opened, it returns an empty ListInfo.
	 */
	public ListInfo getTemplateFromApp(String orgID, String recordID, String fileName, long offset, int maxPagesize) throws ManagerException{
		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		iDBManager2000 DbaObj = new iDBManager2000();
		AccessControl accessControler = AccessControl.getInstance();
		accessControler.checkAccess(request.getSession(true));
		String userId = accessControler.getUserID();
		boolean isAdmin = accessControler.isAdmin();
		ConfigManager configManager = ConfigManager.getInstance();
		// When this setting is "1", non-admin users see only templates whose username column
		// equals their user ID.
		String selftemplet = configManager.getConfigValue("office.templet.manager.selftemplet");

		
		if (DbaObj.OpenConnection()) {
			try {
				String sql = "SELECT t.*,o.org_name FROM td_octl_template_file t, td_sm_organization o where t.org_id=o.org_id";
				
				if(!isAdmin && "1".equals(selftemplet)){
					sql += new StringBuilder(" AND t.username = '").append(userId).append("'").toString();
				}
				// The substring filters and the organization-rights filter apply only when
				// recordID or fileName was given; a plain organization browse skips both.
				if (recordID != null || fileName != null) {
					if(recordID != null) {
						recordID = recordID.trim();
						// The value is trimmed and wrapped in %...% for a substring match, so
						// recordID 12 matches A12B.
						sql += new StringBuilder(" AND recordID LIKE '%").append(escapeSql(recordID)).append("%'").toString();
					}
					if(fileName != null) {
						fileName = fileName.trim();
						sql += new StringBuilder(" AND filename LIKE '%").append(escapeSql(fileName)).append("%'").toString();
					}
					
					//如果当前用户不是管理员，则根据用户拥有资源，查找该用户所在的所有机构资源，然后查询所有该机构
					if( !isAdmin )
					{
						ResManagerImpl resMgr = new ResManagerImpl();
						// Reads up to 1000 of the user's permissions from offset 0 and keeps those
						// typed as organization resources. For example, IDs 10 and 11 give
						// "10,11,", and the trailing comma is cut before the IN clause.
						ListInfo listInfor = resMgr.getResList("user",userId,0l,1000);
						List allResource = listInfor.getDatas(); 
						String orgIds = "";
						for (int j = 0; j < allResource.size(); j++) 
						{
							String resTypeName = ((Permission) allResource.get(j)).getResTypeName();
							if ("机构资源".equals(resTypeName)) 
							{
								orgIds += ((Permission) allResource.get(j)).getResId() + ",";
							}
						}
						sql += new StringBuilder(" AND t.org_id IN (").append(orgIds.substring(0, orgIds.length()-1)).append(")").toString();
					}
				}
				// Always limits rows to orgID and every organization below it, found by walking
				// parent_id with CONNECT BY. A null orgID puts the bare word null into START WITH.
				sql += new StringBuilder(" and t.org_id in (select oo.org_id from td_sm_organization oo connect by prior oo.org_id = oo.parent_id start with oo.org_id = ").append(orgID == null ? null : "'" + escapeSql(orgID) + "'").append(")").toString();
				// ORDER BY 1 sorts by the first selected column, newest values first.
				sql += new StringBuilder(" ORDER BY 1 DESC").toString();
				
				
				// The count wraps the same filtered SQL, so the total agrees with the pages.
				String countSql = new StringBuilder("SELECT count(*) FROM (").append(sql).append(")").toString();
				// Two-level ROWNUM paging: the inner query numbers rows up to offset +
				// maxPagesize, and the outer query keeps those above offset. For example, offset
				// 20 with size 10 returns rows 21 to 30.
				String querySql = new StringBuilder("SELECT rownum r_num,a.* FROM (").append(sql).append(")a ").append("WHERE rownum <= ").append((int) offset + maxPagesize).toString();
				querySql = new StringBuilder("SELECT * FROM (").append(querySql).append(") ").append("WHERE r_num >").append(offset).toString();
				
				logger.info(querySql);
				
				ResultSet result = DbaObj.ExecuteQuery(querySql);
				
				// Only recordID, fileName, fileType, descript and org_name are copied into each
				// WebOfficeTemplate.
				while (result.next()) {
					WebOfficeTemplate obj = new WebOfficeTemplate();
					obj.setRecordID(result.getString("recordID"));
					obj.setFileName(result.getString("fileName"));
					obj.setFileType(result.getString("fileType"));
					obj.setDescript(result.getString("descript"));
					obj.setOrgName(result.getString("org_name"));
					list.add(obj);
				}
				
				listInfo.setDatas(list);
				int count = 0;
				
				// The count runs on the same open connection. The loop keeps the last value, and
				// count stays 0 if no row comes back.
				result = DbaObj.ExecuteQuery(countSql);
				while (result.next()) {
					count = result.getInt(1);
				}
				
				listInfo.setTotalSize(count);
				System.out.println("记录数："+listInfo.getDatas().size());
				System.out.println("总数："+count);
			} catch (Exception e) {
				logger.error(e);
				e.printStackTrace();
			}
			// Runs after the try/catch, so the connection is released both after success and after
			// a caught exception.
			DbaObj.CloseConnection();
		}
		return listInfo;
	}
	
	// doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
}
