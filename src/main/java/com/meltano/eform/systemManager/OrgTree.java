/*
 * Builds a checkbox tree of organizations limited by the current user's rights. A user holding the
 * role with id "1" sees every sub-organization; other users see only organizations granted to them
 * as resources of the fixed organization resource type. Node ids are plain organization ids, so
 * hasSon passes them straight to OrgCacheManager. setSon reads the user from AccessControl and
 * gathers the permitted organization ids once. It then walks the sub-organizations of the expanded
 * node and pre-checks those listed in the comma-separated org_ids request parameter.
 */
package com.meltano.eform.systemManager;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OrgTree extends COMTree
{

    public boolean hasSon(ITreeNode father)
    {
        String treeID = father.getId(); // treeID是java.lang.String
        try
        {
            // The root always reports children; other nodes expand only when the cache records
            // sub-organizations for their id.
            if (father.isRoot())
            {
                return true;
            }
            else
            {
                if (OrgCacheManager.getInstance().hasSubOrg(treeID)) return true;
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setSon(ITreeNode father, int curLevel)
    {
        String treeID = father.getId(); // treeID是java.lang.String

        try
        {
            String org_ids  = StringUtils.defaultString(request.getParameter("org_ids"));
            String org_id[] = org_ids.split(",");
            AccessControl accesscontroler = AccessControl.getInstance();
            // checkAccess with this request and response comes before getUserID, which supplies
            // the id used for the resource and role lookups below.
            accesscontroler.checkAccess(request, response);
            String userId = accesscontroler.getUserID();

            ResManagerImpl rmi = new ResManagerImpl();

            // Only getDatas of the returned ListInfo is read below.
            ListInfo listInfor = rmi.getResList("user", userId, 0L, 1000);

            List allResource = listInfor.getDatas();

            List orgPermission = new ArrayList();
            // Keeps the resource id of each permission whose type name equals the fixed
            // organization-resource literal; orgPermission.contains later compares these ids with
            // sub-organization ids.
            for (int j = 0; j < allResource.size(); j++)
            {
                String resTypeName = ((Permission) allResource.get(j)).getResTypeName();
                if ("机构资源".equals(resTypeName))
                {
                    orgPermission.add(((Permission) allResource.get(j)).getResId());
                }
            }
            List orglist = OrgCacheManager.getInstance().getSubOrganizations(treeID);
            if (orglist != null)
            {
                for (int i = 0; i < orglist.size(); i++)
                {
                    Organization sonorg = (Organization) orglist.get(i);
                    String treeName = "";
                    // A null or blank remark5 falls back to the organization name as the label.
                    if (sonorg.getRemark5() != null && !sonorg.getRemark5().trim().equals(""))
                    {
                        treeName = sonorg.getRemark5();
                    }
                    else
                    {
                        treeName = sonorg.getOrgName();
                    }
                    String orgId = sonorg.getOrgId();
                    // 是否为系统管理员
                    User tmp_user = new User(Integer.valueOf(userId));

                    List roleList = new RoleManagerImpl().getRoleListByUserRole(tmp_user);
                    boolean isAdmin = false;
                    if (roleList != null)
                    {
                        for (Iterator iter = roleList.iterator(); iter.hasNext();)
                        {
                            Role role = (Role) iter.next();
                            // Any role with id "1" sets isAdmin, which lets every sub-organization
                            // through regardless of orgPermission.
                            if ("1".equals(role.getRoleId()))
                            {
                                isAdmin = true;
                                break;
                            }
                        }
                    }
                    if(isAdmin)
                    {
                        Map map = new HashMap();
                        int j = 0;
                        // j ends equal to org_id.length only when no requested id matches. For
                        // example, org_ids "10,20" with orgId "20" breaks at j=1 and checks the
                        // node.
                        for (j = 0; j < org_id.length; j++)
                        {
                            if (org_id[j].equals(orgId))
                            {
                                map.put("node_checkboxchecked", true);
                                break;
                            }
                        }
                        if (j >= org_id.length)
                        {
                        	map.put("node_checkboxchecked", false);
                        }
                        addNode(father, orgId, treeName.trim(), "org", true, curLevel, null, null, orgId + ","
                                + treeName, map);
                    } else
                    if (orgPermission.contains(orgId))
                    {
                        Map map = new HashMap();
                        map.put("orgId", orgId);
                        int j = 0;
                        for (j = 0; j < org_id.length; j++)
                        {
                            if (org_id[j].equals(orgId))
                            {
                                map.put("node_checkboxchecked", true);
                                break;
                            }
                        }
                        if (j >= org_id.length)
                        {
                        	map.put("node_checkboxchecked", false);
                        }
                        // Permitted nodes also carry orgId, resId and resName in their map, which
                        // admin nodes lack.
                        map.put("resId", orgId);
                        map.put("resName", treeName);
                        
                        addNode(father, orgId, treeName.trim(), "org", true, curLevel, null, null, orgId + ","
                                + treeName, map);
                    }
                }
                return true; // 有下级机构
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return true; // 没有下级机构

    }

}
