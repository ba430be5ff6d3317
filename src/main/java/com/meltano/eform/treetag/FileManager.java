/*
 * FileManager builds Folder node lists for organization trees from the td_sm_organization and user
 * tables through PreparedDBUtil. Child organizations are kept only if they appear among the user's
 * organization resources from ResManagerImpl, or if isAdmin reports a role with id "1".
 * getOrgLevel walks parent links recursively, and each org node is marked expanded when its depth
 * is below the requested expandLevel. getCurrentId supplies an empty table-name prefix.
 */
package com.meltano.eform.treetag;

import com.meltano.sysmgrcore.entity.Permission;
import com.meltano.sysmgrcore.entity.Role;
import com.meltano.sysmgrcore.entity.User;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.meltano.sysmgrcore.manager.db.ResManagerImpl;
import com.meltano.sysmgrcore.manager.db.RoleManagerImpl;
import com.frameworkset.common.poolman.PreparedDBUtil;
import com.frameworkset.util.ListInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileManager {
	
	public String getCurrentId(String appId){
		// The result is put directly in front of td_sm_organization in the queries, so returning
		// "" gives the unprefixed table name.
		String orgId = "";//机构表名前缀，当前为空
		
		return orgId;
	}
	
	/**
	 * 判断是否为管理员
	 * @param userid
	 * @return
	 */
	public boolean isAdmin(String userid){
		// userid must parse as an integer; a non-numeric value throws NumberFormatException before
		// the try block.
		User tmp_user = new User(Integer.valueOf(userid));
		boolean isAdmin = false;
		try {
			List roleList = new RoleManagerImpl().getRoleListByUserRole(tmp_user);
			if(roleList != null){
				Iterator iter = roleList.iterator();
				while(iter.hasNext()){
					Role role = (Role)iter.next();
					// A user counts as admin when any role has role id "1". A ManagerException is
					// printed and leaves the result false.
					if("1".equals(role.getRoleId())){
						isAdmin = true;
						break;
					}
				}
			}
		} catch (ManagerException e) {
			e.printStackTrace();
		}
		
		return isAdmin;
	}
	
	
	
	//机构及用户
	public List<Folder> getOrgUserById(String parentId,String userId,String appId,String rootId,String expandLevel) {
		// Node ids from getOrgUserById carry an "org-" prefix, so "org-15" is cut down to "15"
		// before querying. An id without the prefix is used as it is.
		if (parentId.indexOf("org-")>-1) {
			parentId = parentId.split("-")[1];
		}
		
		Map params = new HashMap();
		params.put("type", "user");
		params.put("id", userId);
		
		// Only the first 1000 resources are fetched, and the resource ids whose type label is the
		// organization-resource type are kept as the user's permitted orgs.
		ListInfo listInfor = new ResManagerImpl().getResList(params,0,1000);
		List allResource = listInfor.getDatas();
		List orgPermission = new ArrayList();
		int size = allResource.size();
		for (int j = 0; j < size; j++) {
			String resTypeName = ((Permission)allResource.get(j)).getResTypeName();
			if ("机构资源".equals(resTypeName)) {
				orgPermission.add(((Permission)allResource.get(j)).getResId());
			}
		}
		
	
		List<Folder> ret = new ArrayList<Folder>();
		String sql = " select distinct u.user_id, u.user_realname, b.same_job_user_sn from TD_SM_USERJOBORG b,td_sm_user u where b.user_id=u.user_id  and b.org_id=? order by b.same_job_user_sn";
	
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		try {
			pdbUtil.preparedSelect(sql);
			pdbUtil.setString(1, parentId);
			pdbUtil.executePrepared();
			// Users attached to the org come first as leaf nodes with "user-" ids, sorted by
			// same_job_user_sn. They are not filtered by permission.
			if (pdbUtil.size() > 0) {
				int size1 = pdbUtil.size();
				for(int i=0;i<size1;i++){
					Folder fd = new Folder();
					String user_id = pdbUtil.getString(i, "user_id");
					fd.setLeaf(true);
						
					fd.setId("user-" + user_id);
					fd.setText(pdbUtil.getString(i, "user_realname"));
					fd.setIcon("../../systemManager/tree/user_nonFolder.gif");
					
					ret.add(fd);
				}
			}
			
			sql = "select org_id,org_name from "+ getCurrentId(appId) +"td_sm_organization where parent_id=? order by org_sn";
			pdbUtil.preparedSelect(sql);
			pdbUtil.setString(1, parentId);
			pdbUtil.executePrepared();
			// expandLevel must be numeric, or parseInt throws.
			int targetLevel = Integer.parseInt(expandLevel);
			if (pdbUtil.size() > 0) {
				int i = 0;
				int size1 = pdbUtil.size();
				for(i=0;i<size1;i++){
					Folder fd = new Folder();
					String org_id = pdbUtil.getString(i, "org_id");
					fd.setLeaf(false);
						
					fd.setId("org-" + org_id);
					fd.setText(pdbUtil.getString(i, "org_name"));
					
					int level = getOrgLevel(rootId,org_id);
					// A child org is expanded when its depth from rootId is below targetLevel.
					// With expandLevel "2", an org one level under the root is expanded and an org
					// two levels down is not.
					if (targetLevel>level) {
						fd.setExpanded(true);
					} else {
						fd.setExpanded(false);
					}
					// isAdmin is evaluated only when the org is not in orgPermission, and it runs
					// one role query for each such row.
					if (orgPermission.contains(org_id)||isAdmin(userId)) {
						ret.add(fd);
					}
				}
				return ret;
			} else {
				return ret;
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	
		// Reached only after an SQLException, so callers get null instead of an empty list.
		return null;
	}
	
	/**
	 * 只取机构
	 * @param parentId
	 * @param userId
	 * @param appId
	 * @param rootId
	 * @param expandLevel
	 * @return
	 */
	public List<Folder> getOrgById(String parentId,String userId,String appId,String rootId,String expandLevel) {
		// getOrgById is like getOrgUserById, except that it adds no user nodes, gives org nodes
		// their bare org_id with no "org-" prefix, and uses parentId as given.
		List<Folder> ret = new ArrayList<Folder>();
		String sql = " ";
	
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		try {
			
			Map params = new HashMap();
			params.put("type", "user");
			params.put("id", userId);
			ListInfo listInfor = new ResManagerImpl().getResList(params,0,1000);
			List allResource = listInfor.getDatas();
			List orgPermission = new ArrayList();
			int size = allResource.size();
			for (int j = 0; j < size; j++) {
				String resTypeName = ((Permission)allResource.get(j)).getResTypeName();
				if ("机构资源".equals(resTypeName)) {
					orgPermission.add(((Permission)allResource.get(j)).getResId());
				}
			}
			
			sql = "select org_id,org_name from "+ getCurrentId(appId) +"td_sm_organization where parent_id=? order by org_sn";
			pdbUtil.preparedSelect(sql);
			pdbUtil.setString(1, parentId);
			pdbUtil.executePrepared();
			int targetLevel = Integer.parseInt(expandLevel);
			if (pdbUtil.size() > 0) {
				int i = 0;
				int size1 = pdbUtil.size();
				for(i=0;i<size1;i++){
					Folder fd = new Folder();
					String org_id = pdbUtil.getString(i, "org_id");
					
					fd.setLeaf(false);
						
					fd.setId(org_id);
					fd.setText(pdbUtil.getString(i, "org_name"));
					
					int level = getOrgLevel(rootId,org_id);
					if (targetLevel>level) {
						fd.setExpanded(true);
					} else {
						fd.setExpanded(false);
					}
					if (orgPermission.contains(org_id)||isAdmin(userId)) {
						ret.add(fd);
					}
				}
				return ret;
			} else {
				return ret;
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	
		// null here means an SQLException occurred, while an empty list means no permitted child
		// orgs were found.
		return null;
	}
	
	
	/**
	 * getOrgLevel returns how many parent steps lead from orgId up to rootId. For example, org 22
	 * with parent 5, whose parent is root "0", gives 1 for org 5's own step plus 1, which is 2. An
	 * org with no row returns 0.
	 */
	public int getOrgLevel(String rootId,String orgId){
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		int ret = 0;
		try {
			String sql = "select parent_id from td_sm_organization where org_id=?";
			pdbUtil.preparedSelect(sql);
			pdbUtil.setString(1, orgId);
			pdbUtil.executePrepared();
			if (pdbUtil.size()>0) {
				String parent_id = pdbUtil.getString(0, 0);
				if (parent_id.equals(rootId)) {
					ret++;
				} else {
					ret++;
					// Each recursive call adds one step until a parent matches rootId or a parent
					// row is missing. Exceptions are printed and return the count gathered so far,
					// which is 0 at that level.
					ret = ret + getOrgLevel(rootId,parent_id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static void main(String[] args) {
		FileManager fm = new FileManager();
		// Prints the depth of org "22" under root "0" using the live database connection.
		System.out.println(fm.getOrgLevel("0","22"));
	}
}
