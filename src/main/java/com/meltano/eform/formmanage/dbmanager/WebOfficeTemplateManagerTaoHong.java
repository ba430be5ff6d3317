/*
 * Lists, page by page, the templates of a given file type that were granted to the current user,
 * either directly or through one of the user's roles. The paged getDataList reads orgID, recordID,
 * fileName and fileType from the request and calls getTemplateFromApp. That method unions a
 * user-grant query with a role-grant query and narrows the result either by the text filters or by
 * organization. It then runs a page query and a count query on one iDBManager2000 connection.
 * Errors are logged, and the result may be an empty or partly filled ListInfo.
 */
package com.meltano.eform.formmanage.dbmanager;

import com.meltano.eform.formmanage.vo.WebOfficeTemplate;
import com.meltano.iWebOffice2006.iDBManager2000;
import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.entity.Role;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.meltano.sysmgrcore.manager.db.RoleManagerImpl;
import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class WebOfficeTemplateManagerTaoHong extends DataInfoImpl  {
	private static Logger logger = Logger.getLogger(FormManager.class.getName());

	protected ListInfo getDataList(String sortKey, boolean desc) {
		return null;
	}

	protected ListInfo getDataList(String sortKey, boolean desc, long offset, int maxPagesize ) {
		ListInfo listInfo = new ListInfo();
		
		String orgID = request.getParameter("orgID");
		String recordID = request.getParameter("recordID");
		String fileName = request.getParameter("fileName");
		// fileType is passed on as read, without the empty/"null" cleanup the other three
		// parameters get below.
		String fileType = request.getParameter("fileType");
        
		
		if(orgID != null && (orgID.length() == 0 || "null".equalsIgnoreCase(orgID)))
		{
			orgID = null;
		}
		if(recordID != null && (recordID.length() == 0 || "null".equalsIgnoreCase(recordID)))
		{
			recordID = null;
		}
		if(fileName != null && (fileName.length() == 0 || "null".equalsIgnoreCase(fileName)))
		{
			fileName = null;
		}
		

		try {
			listInfo = getTemplateFromApp(orgID,recordID,fileName,fileType, offset, maxPagesize);
		} catch (Exception e) {
			logger.info(e.getMessage());
			e.printStackTrace();
		}
		return listInfo;
	}

	/**
	 * Returns one page of granted templates plus the total count. The access check runs inside the
	 * try, so its failure is logged rather than thrown.
	 */
	public ListInfo getTemplateFromApp(String orgID, String recordID, String fileName, String fileType, long offset, int maxPagesize) throws ManagerException{
		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		iDBManager2000 DbaObj = new iDBManager2000();
		if (DbaObj.OpenConnection()) {
			try {
				//根据roleID和recordID查询
				AccessControl accessControler = AccessControl.getInstance();
				accessControler.checkAccess(request.getSession(true));
				String userId = accessControler.getUserID();				
				//userID OR RoleID符合其中一个即可！
				String initSql = new StringBuilder("SELECT a.recordID,a.fileName,a.fileType,a.descript,a.org_id FROM td_octl_template_file a,td_octl_template_grant b WHERE a.recordid = b.recordid AND a.filetype LIKE '%").append(escapeSql(fileType)).append("%' ").toString();
				String querySql_user = new StringBuilder(initSql).append(" AND b.user_id = '").append(userId).append("'").toString(); 
				// The role branch starts from the same base and gets its role_id condition below.
				String querySql_role = initSql;

				RoleManagerImpl rm = new RoleManagerImpl();
				// Role IDs become a comma list, so roles 3 and 7 give IN (3,7). An empty role list
				// gives IN (null), which matches no row, leaving only the user branch. A null list
				// adds no role condition at all.
				List roleList = rm.getAllRoleList(userId);
				String roleIdStr = "";
				if (roleList != null) {
					for (Iterator iter = roleList.iterator(); iter.hasNext();) {
						Role r = (Role) iter.next();
						roleIdStr += r.getRoleId() + ",";
					}
					if (roleIdStr.length() > 0)
						querySql_role += new StringBuilder(" AND b.role_id IN (").append(roleIdStr.substring(0,roleIdStr.length() - 1)).append(") ").toString();
					else
						querySql_role += " AND b.role_id IN (null)";
				}
				
				// UNION merges the two branches and drops duplicate rows, so a template granted
				// both ways appears once. WHERE 1=1 lets each later filter start with AND.
				String sql = new StringBuilder("SELECT * FROM (").append(querySql_user).append(" union ").append(querySql_role).append(")a WHERE 1=1 ").toString();
				// The text filters replace the organization filter. If recordID or fileName is
				// given, orgID is ignored; otherwise only templates whose org_id equals orgID
				// exactly are listed.
				if (recordID != null || fileName != null) {
					if(recordID != null){
						recordID = recordID.trim();
						sql += new StringBuilder(" AND a.recordID LIKE '%").append(escapeSql(recordID)).append("%'").toString();
					}
					if(fileName != null){
						fileName = fileName.trim();
						sql += new StringBuilder(" AND a.filename LIKE '%").append(escapeSql(fileName)).append("%'").toString();
					} 
				} else {
					sql += new StringBuilder(" AND a.org_id = '").append(escapeSql(orgID)).append("'").toString();
				}
				
				sql += new StringBuilder(" ORDER BY 1 DESC").toString();
				
				
				String countSql = new StringBuilder("SELECT count(*) FROM (").append(sql).append(")").toString();
				// ROWNUM paging: the inner query numbers rows up to offset + maxPagesize, and the
				// outer query keeps r_num above offset. For example, offset 0 with size 15 returns
				// rows 1 to 15.
				String querySql = new StringBuilder("SELECT rownum r_num,a.* FROM (").append(sql).append(")a ").append("WHERE rownum <= ").append((int) offset + maxPagesize).toString();
				querySql = new StringBuilder("SELECT * FROM (").append(querySql).append(") ").append("WHERE r_num >").append(offset).toString();
				
				ResultSet result = DbaObj.ExecuteQuery(querySql);
				
				while (result.next()) {
					WebOfficeTemplate obj = new WebOfficeTemplate();
					obj.setRecordID(result.getString("recordID"));
					obj.setFileName(result.getString("fileName"));
					obj.setFileType(result.getString("fileType"));
					obj.setDescript(result.getString("descript"));					
					list.add(obj);
				}
				listInfo.setDatas(list);
				int count = 0;
				
				// The count reuses the open connection. count stays 0 if no row is returned.
				result = DbaObj.ExecuteQuery(countSql);
				
				while (result.next()) {
					count = result.getInt(1);
				}
				
				listInfo.setTotalSize(count);
			} catch (Exception e) {
				logger.error(e);
				e.printStackTrace();
			}
			// Runs after the try/catch, so the connection is closed after success and after a
			// caught exception.
			DbaObj.CloseConnection();
		}
		return listInfo;
	}

	// doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
