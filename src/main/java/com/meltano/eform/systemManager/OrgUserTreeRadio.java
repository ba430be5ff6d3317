/*
 * Builds an organization-and-user tree where one user is picked with radio buttons, for the
 * COMTree framework. Node ids carry an org or use prefix, which hasSon and setSon strip to get the
 * raw id before querying the organization cache and the user manager. setSon lists the users
 * directly in the organization, selecting the one whose id equals the userid request parameter,
 * and then adds the sub-organizations. Organization radios are always disabled, so only users can
 * be chosen.
 */
package com.meltano.eform.systemManager;

import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.entity.User;
import com.meltano.sysmgrcore.manager.SecurityDatabase;
import com.meltano.sysmgrcore.manager.UserManager;
import com.meltano.sysmgrcore.manager.db.OrgCacheManager;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OrgUserTreeRadio extends COMTree {

	public boolean hasSon(ITreeNode father) {
		String treeID =father.getId();
		// For example, org123 becomes 123; a root id of three characters or fewer is left as is.
		if( treeID != null && treeID.length() > 3 )
			treeID = treeID.substring(3);
		String type = father.getType();
		try {
			UserManager userManager = SecurityDatabase.getUserManager();
			Organization org = new Organization();
			org.setOrgId(treeID);
			if( father.isRoot() ) {
				if( OrgCacheManager.getInstance().hasSubOrg(treeID))
					return true;
				else
					return userManager.isContainUser(org);
				
			} else {
				// User nodes are leaves; org nodes, like the root, expand when they have a
				// sub-organization or, failing that, contain a user.
				if(type.equals("user")) {
					return false;
				} else if( type.equals("org") ) {
					if( OrgCacheManager.getInstance().hasSubOrg(treeID))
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

	public boolean setSon(ITreeNode father, int curLevel) {
		//获取初始选中用户
		String userid = StringUtils.defaultString(this.request.getParameter("userid"));		
		
		String treeID = father.getId();
		if( treeID != null && treeID.length() > 3 )
			treeID = treeID.substring(3);
		// 定义机构对象
		Organization org1 = new Organization();
		org1.setOrgId(treeID);
		this.request.getParameter("app_id");
		try {
			UserManager userManager = SecurityDatabase.getUserManager();
			// 取机构信息
			List orgList = OrgCacheManager.getInstance().getSubOrganizations(
					treeID);
			// 取用户信息，在机构下（不包括子机构）
			List userList = userManager.getUserList(org1);
			if (userList != null) {
				for (Iterator iterator = userList.iterator(); iterator.hasNext();) {
					User son = (User) iterator.next();		
					Map map = new HashMap();
					// userid holds a single id compared whole, so with userid 7 only the user with
					// id 7 starts selected.
					if(userid.equals(String.valueOf(son.getUserId()))){
						map.put("node_radiochecked",true);				
					}
					else{
						map.put("node_radiochecked",false);
					}		
					// Unlike the checkbox trees, the user:<id>,<name> string goes in the eighth
					// argument and the tenth is null.
					this.addNode(father, "use"+String.valueOf(son.getUserId()).trim(), son
							.getUserRealname().trim(), "user", true, curLevel,
							null, "user:"+String.valueOf(son.getUserId())+","+son.getUserRealname(), null,map);
				}				
			}
			if (orgList != null) {
				for (int i = 0; i < orgList.size(); i++) {
					Organization son = (Organization) (orgList.get(i));
					String treeName=son.getRemark5();
					// Only a null remark5 falls back to the org name.
					if(treeName==null)
					{
						treeName=son.getOrgName();
					}
					Map map = new HashMap();	
					map.put("node_radiodisabled",true);							
					this.addNode(father, "org"+son.getOrgId().trim(), treeName.trim(),
							"org", true, curLevel, null, "org:"+son.getOrgId(), null, map);
				}// for
				return false;
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return false;
	}
}
