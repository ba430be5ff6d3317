/*
 * Builds an organization checkbox tree like OrgTree but without permission filtering: every
 * sub-organization from OrgCacheManager becomes a node whose id is the plain organization id.
 * Checkboxes are pre-checked from the comma-separated org_ids request parameter, and nodes
 * labelled with either of two fixed names also get node_checkboxdisabled.
 */
package com.meltano.eform.systemManager;

import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.manager.db.OrgCacheManager;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OrgTree1 extends COMTree
{

    public boolean hasSon(ITreeNode father)
    {
        String treeID = father.getId(); // treeID是java.lang.String
        try
        {
            // The root always expands; other nodes expand only if the cache lists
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
            // A missing parameter becomes "", which splits to one empty string, so no organization
            // with a non-empty id is checked.
            String org_id[] = org_ids.split(",");
            List orglist = OrgCacheManager.getInstance().getSubOrganizations(treeID);
            if (orglist != null)
            {
                for (int i = 0; i < orglist.size(); i++)
                {
                    Organization sonorg = (Organization) orglist.get(i);
                    String treeName = "";
                    if (sonorg.getRemark5() != null && !sonorg.getRemark5().trim().equals(""))
                    {
                        treeName = sonorg.getRemark5();
                    }
                    else
                    {
                        treeName = sonorg.getOrgName();
                    }
                    String orgId = sonorg.getOrgId();
                        Map map = new HashMap();
                        int j = 0;
                        // j reaches org_id.length only when nothing matches. With org_ids "5,8"
                        // and orgId "8", the loop stops at j=1 and the node is checked.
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
                        
                        // These nodes keep their checked state and also get node_checkboxdisabled
                        // set to true; the comparison uses the trimmed label.
                        if("长沙市人民政府".equals(treeName.trim())||"办公厅".equals(treeName.trim()))
                            map.put("node_checkboxdisabled", true);
                        addNode(father, orgId, treeName.trim(), "org", true, curLevel, null, null, orgId + ","
                                + treeName, map);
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
