/*
 * Builds a mixed checkbox tree of organizations and users for the COMTree framework. Node ids
 * carry a three-letter prefix, org for organizations and use for users, which hasSon and setSon
 * strip before querying the organization cache and the user manager. setSon first adds the users
 * directly under the organization, then the sub-organizations, and starts checked any user or
 * organization listed in the userid and orgid request parameters. A sub-organization is only shown
 * when the logged-in user holds a role with id "1", or when its id is among that user's resources
 * typed with the organization-resource label.
 */
package com.meltano.eform.systemManager;

import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.entity.Permission;
import com.meltano.sysmgrcore.entity.Role;
import com.meltano.sysmgrcore.entity.User;
import com.meltano.sysmgrcore.manager.SecurityDatabase;
import com.meltano.sysmgrcore.manager.UserManager;
import com.meltano.sysmgrcore.manager.db.OrgCacheManager;
import com.meltano.sysmgrcore.manager.db.ResManagerImpl;
import com.meltano.sysmgrcore.manager.db.RoleManagerImpl;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;
import com.frameworkset.util.ListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OrgUserTree1 extends COMTree {
	/**
	 * 判断是否有儿子节点
	 * 根节点和机构节点返回是否有下级机构或用户,用户节点返回false
	 */
	public boolean hasSon(ITreeNode father) {
		String treeID =father.getId();
		// Stripping three characters turns a child id such as org123 or use45 back into 123 or 45;
		// ids of three characters or fewer, such as a short root id, are used unchanged.
		if( treeID != null && treeID.length() > 3 )
			treeID = treeID.substring(3);
		String type = father.getType();
		try {
			UserManager userManager = SecurityDatabase.getUserManager();
			Organization org = new Organization();
			org.setOrgId(treeID);
			// The root and org nodes expand when the cache lists a sub-organization or, failing
			// that, when the user manager finds a user in the organization; user nodes and nodes
			// of any other type never expand.
			if(father.isRoot()) {
				if(OrgCacheManager.getInstance().hasSubOrg(treeID))
					return true;
				else 
					return userManager.isContainUser(org);
			}
			else {
				if(type.equals("user")) {
					return false;
				} else if( type.equals("org") ) {
					if(OrgCacheManager.getInstance().hasSubOrg(treeID))
						return true;
					else
						return userManager.isContainUser(org);
				} else {
					return false;
				}
			}
		}catch(Exception e){
			// Errors are printed and the node is treated as having no children.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 填充子节点
	 * father : 父节点 curLevel : 子节点层次
	 */
	public boolean setSon(ITreeNode father, int curLevel) {
		
		String treeID = father.getId(); 
		if( treeID != null && treeID.length() > 3 )
			treeID = treeID.substring(3);
		// 定义机构对象
		Organization org1 = new Organization();
		org1.setOrgId(treeID);
		try {
			//获取checkbox选中用户数据
			String userid = StringUtils.defaultString(this.request.getParameter("userid"));
			String userids[]=userid.split(",");
			UserManager userManager = SecurityDatabase.getUserManager();
			
			//获取checkbox选中机构数据
			String orgid = StringUtils.defaultString(this.request.getParameter("orgid"));
			String orgids[]=orgid.split(",");
			AccessControl accesscontroler = AccessControl.getInstance();
			// Access is checked before the current user id is read, because that id drives both
			// the resource query and the role lookup below.
			accesscontroler.checkAccess(request, response);
			String userId = accesscontroler.getUserID();
			ListInfo listInfor = new ResManagerImpl().getResList("user", userId, 0, 1000);
			List allResource = listInfor.getDatas();
			List orgPermission = new ArrayList();
			// 循环遍历所有资源
			for (int j = 0; j < allResource.size(); j++) {
				String resTypeName = ((Permission) (allResource.get(j))).getResTypeName();
				// 取出所有机构资源
				if ("机构资源".equals(resTypeName)) {
					orgPermission.add( ((Permission) (allResource.get(j))).getResId());
				}
			}
			// 取机构信息
			List orgList = OrgCacheManager.getInstance().getSubOrganizations(
					treeID);				
			// 取用户信息，在机构下（不包括子机构）
			List userList = userManager.getUserList(org1);
			// Users are added before organizations, so user nodes come first under each parent;
			// user id 7 gets node id use7 and value user:7,<real name>.
			if (userList != null) {
				for (Iterator iterator = userList.iterator(); iterator.hasNext();) {
					User son = (User) iterator.next();
					Map map = new HashMap();
	
					int i=0;
		          	 for(i=0;i<userids.length;i++){
		          	 	if(userids[i].equals(String.valueOf(son.getUserId()))){
		          	 		map.put("node_checkboxchecked",true);
		          	 		break;
		          	 	}	          		
		          	 }
		          	 // i reaches the array length only when no listed user id matched.
		          	 if(i>=userids.length){
		          		map.put("node_checkboxchecked",false);
		          	 }					 					
					
					this.addNode(father, "use"+String.valueOf(son.getUserId()).trim(), son
							.getUserRealname().trim(), "user", true, curLevel,
							null, null,"user:"+String.valueOf(son.getUserId())+","+son.getUserRealname(), map);
				}				
			}
			if (orgList != null) {
				for (int i = 0; i < orgList.size(); i++) {
					Organization son = (Organization) (orgList.get(i));
					// Here only a null remark5 falls back to the org name, so a blank remark5 is
					// kept as the label.
					String treeName=son.getRemark5();
					if(treeName==null)
					{
						treeName=son.getOrgName();
					}
					String orgId=son.getOrgId();
			         // The role list depends only on the logged-in user, so every child
			         // organization gets the same isAdmin result; a non-numeric user id makes
			         // Integer.valueOf throw, which lands in the catch.
			         User tmp_user = new User(Integer.valueOf(userId));
			         List roleList = new RoleManagerImpl().getRoleListByUserRole(tmp_user);	
			         boolean isAdmin=false;
			         if(roleList!=null){
			        	 Iterator iter=roleList.iterator();
							while (iter.hasNext()) {
								Role role = (Role) iter.next();
								if("1".equals(role.getRoleId())){
									 isAdmin=true;
									 break;
								}
							}
			         }
					// With isAdmin set, every sub-organization is added; otherwise only those
					// whose id is in orgPermission, each with the same checked logic and an
					// org:<id> value.
					if(isAdmin){		
						Map map = new HashMap();
			          	 int j=0;
			          	 for(j=0;j<orgids.length;j++){
			          	 	if(orgids[j].equals(orgId)){
			          	 		map.put("node_checkboxchecked",true);
			          	 		break;
			          	 	}	          		
			          	 }
			          	 if(j>=orgids.length){
			          		map.put("node_checkboxchecked",false);
			          	 }			
						this.addNode(father, "org"+son.getOrgId().trim(), treeName.trim(),
								"org", true, curLevel, null, null,"org:"+son.getOrgId(),map);						
					}
					else if(orgPermission.contains(orgId)){
						Map map = new HashMap();
			          	 int j=0;
			          	 for(j=0;j<orgids.length;j++){
			          	 	if(orgids[j].equals(orgId)){
			          	 		map.put("node_checkboxchecked",true);
			          	 		break;
			          	 	}	          		
			          	 }
			          	 if(j>=orgids.length){
			          		map.put("node_checkboxchecked",false);
			          	 }			
						this.addNode(father, "org"+son.getOrgId().trim(), treeName.trim(),
								"org", true, curLevel, null, null,"org:"+son.getOrgId(),map);
					}
				}// for
				// setSon returns false on every path, including after nodes were added.
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
