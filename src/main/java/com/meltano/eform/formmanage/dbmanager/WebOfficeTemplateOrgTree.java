/*
 * Builds an organization tree whose nodes carry a javascript toUrl link to the chosen
 * organization. hasSon reports whether a node can expand, and setSon adds its children; both read
 * the hierarchy from OrgCacheManager. setSon checks access and gathers the user's
 * organization-resource IDs. It then adds a child organization only if the user is an admin or
 * holds that organization's ID.
 */
package com.meltano.eform.formmanage.dbmanager;

import com.meltano.config.ConfigManager;
import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.entity.Permission;
import com.meltano.sysmgrcore.manager.db.OrgCacheManager;
import com.meltano.sysmgrcore.manager.db.ResManagerImpl;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;
import com.frameworkset.util.ListInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebOfficeTemplateOrgTree extends COMTree implements Serializable 
{
	/**
	 * The root always reports children; other nodes ask the cache whether the organization has
	 * sub-organizations. Any exception is printed and yields false.
	 */
	public boolean hasSon(ITreeNode father) 
	{
		String treeID = father.getId();		
		try 
		{
			if(father.isRoot())
			{
				return true;
			}
			else
			{
				return OrgCacheManager.getInstance().hasSubOrg(treeID);
			}
		} catch (Exception e) 
		{			
			e.printStackTrace();
		}
		return false;
	}

	public boolean setSon(ITreeNode father, int curLevel) 
	{
		try {
			
			ConfigManager configManager = ConfigManager.getInstance();
			configManager.getConfigValue("office.templet.manager.orgtree");
			String treeID = father.getId();
			AccessControl accesscontroler = AccessControl.getInstance();
			accesscontroler.checkAccess(request, response);
			String userId = accesscontroler.getUserID();
			boolean isAdmin = accesscontroler.isAdmin();
			
			//查询机构的时候需要进行过滤
			Map paramMap = new HashMap();
			paramMap.put("type","user");
			paramMap.put("id", userId);
			ResManagerImpl resMgr = new ResManagerImpl();
			// Only the first 1000 permissions are examined. An ID is kept only when its resource
			// type name is the organization-resource label.
			ListInfo listInfor = resMgr.getResList(paramMap,0l,1000);
			List allResource = listInfor.getDatas(); 
			List orgPermission = new ArrayList();
			for (int j = 0; j < allResource.size(); j++) 
			{
					String resTypeName = ((Permission) allResource.get(j)).getResTypeName();
					if ("机构资源".equals(resTypeName)) 
					{
						orgPermission.add(((Permission) allResource.get(j)).getResId());
					}
			}
		
			List orglist = OrgCacheManager.getInstance().getSubOrganizations(treeID);
			if (orglist != null) {
				for (int i = 0; i < orglist.size(); i++) {
					Organization sonorg = (Organization) orglist.get(i);
					String treeName = "";
					// The label is remark5 when that is non-blank, otherwise the organization
					// name.
					if(sonorg.getRemark5() != null && !sonorg.getRemark5().trim().equals("")){
						treeName = sonorg.getRemark5();
					} else {
						treeName = sonorg.getOrgName();
					}
					String orgId = sonorg.getOrgId();
					// Admins get every child, while other users get only children whose ID is in
					// orgPermission. Each node carries orgId, resId, resName and a toUrl link
					// built from the ID and the label.
					if(isAdmin){
						Map map = new HashMap();
						map.put("orgId", orgId);
						map.put("resId", orgId);
						map.put("resName", treeName);
						map.put("nodeLink", new StringBuilder("javascript:toUrl('").append(orgId).append("','").append(treeName).append("');").toString());
						addNode(father, orgId,treeName, "org", true, curLevel,null,null,null,map);
					} else {
						if(orgPermission.contains(orgId))
						{
							Map map = new HashMap();
							map.put("orgId", orgId);
							map.put("resId", orgId);
							map.put("resName", treeName);
							map.put("nodeLink", new StringBuilder("javascript:toUrl('").append(orgId).append("','").append(treeName).append("');").toString());
							addNode(father, orgId,treeName, "org", true, curLevel,null,null,null,map);
						}
					}					
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every path returns true, including after an exception or when the cache returns no child
		// list.
		return true;
	}

}
