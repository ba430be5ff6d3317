/*
 * Builds an organization tree for the file-type view. Each node links to
 * WebOffice_content_taoHong.jsp with the organization and the file type. hasSon uses the
 * organization cache to tell whether a node can expand. setSon adds the child organizations and
 * carries fileType down, taking it from the request or from the parent node's params so deeper
 * levels keep the same filter. Every child organization returned by the cache is added.
 */
package com.meltano.eform.formmanage.dbmanager;

import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.entity.Permission;
import com.meltano.sysmgrcore.entity.Role;
import com.meltano.sysmgrcore.entity.User;
import com.meltano.sysmgrcore.manager.db.OrgCacheManager;
import com.meltano.sysmgrcore.manager.db.ResManagerImpl;
import com.meltano.sysmgrcore.manager.db.RoleManagerImpl;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;
import com.frameworkset.util.ListInfo;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebOfficeTemplateOrgTreeTaoHong extends COMTree implements Serializable 
{
	/**
	 * The root always reports children; other nodes ask the cache. Any exception is printed and
	 * yields false.
	 */
	public boolean hasSon(ITreeNode father) 
	{
		String treeID = father.getId();		
		try 
		{
			if(father.isRoot())
				return true;
			else
				return OrgCacheManager.getInstance().hasSubOrg(treeID);
		} catch (Exception e) 
		{			
			e.printStackTrace();
		}
		return false;
	}

	public boolean setSon(ITreeNode father, int curLevel) 
	{
		try {
			String treeID = father.getId();
			// The request value wins. When it is absent or the word null, the parent node's
			// fileType param is used, and each child stores fileType again so the next level can
			// inherit it.
			String fileType = request.getParameter("fileType");
			//非查询时，fileType的值为父节点的参数
			if(fileType == null || "null".equalsIgnoreCase(fileType)){			
				Map paramValues = father.getParams();
				if(paramValues != null)
					fileType = (String)paramValues.get("fileType");
			}
			AccessControl accesscontroler = AccessControl.getInstance();
			accesscontroler.checkAccess(request, response);
			String userId = accesscontroler.getUserID();
			ResManagerImpl resMgr = new ResManagerImpl();
			// Loads up to 1000 of the user's permissions and collects the IDs typed as
			// organization resources.
			ListInfo listInfor = resMgr.getResList("user",userId,0l,1000);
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
					
	            	//判断是不是管理员
					User tmp_user=new User(Integer.valueOf(userId));
					RoleManagerImpl rm = new RoleManagerImpl();
					boolean isAdmin=false;
					List roleList = rm.getRoleListByUserRole(tmp_user);
					if (roleList != null) 
					{
						for (Iterator iter = roleList.iterator(); iter.hasNext();) 
						{
							Role r = (Role) iter.next();
							if ("1".equals(r.getRoleId())) 
							{
								isAdmin=true;
								break;
							}
						}
					}
					
					// Both branches add the same node: orgId, resId, resName, fileType and the
					// content-page link.
					if(isAdmin){
						Map map = new HashMap();
						map.put("orgId", orgId);
						map.put("resId", orgId);
						map.put("resName", treeName);
						map.put("fileType", fileType);
						//参数需要带入后台查下该机构下所有可见的模板
						map.put("nodeLink", new StringBuilder(request.getContextPath()).append("/eformsys/fceform/WebOffice_content_taoHong.jsp?orgID=").append(orgId).append("&orgName=").append(treeName).append("&fileType=").append(encodeParam(fileType)).toString());
						addNode(father, orgId,treeName, "org", true, curLevel,null,null,null,map);
					} else {
						Map map = new HashMap();
						map.put("orgId", orgId);
						map.put("resId", orgId);
						map.put("resName", treeName);
						map.put("fileType", fileType);
						//参数需要带入后台查下该机构下所有可见的模板
						map.put("nodeLink", new StringBuilder(request.getContextPath()).append("/eformsys/fceform/WebOffice_content_taoHong.jsp?orgID=").append(orgId).append("&orgName=").append(treeName).append("&fileType=").append(encodeParam(fileType)).toString());
						addNode(father, orgId,treeName, "org", true, curLevel,null,null,null,map);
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

	/**
	 * URL-encodes with UTF-8 and returns null for null. The checked exception is declared because
	 * of the charset-name overload, although every Java platform supports UTF-8.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

}
