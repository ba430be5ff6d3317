/*
 * Builds a single-selection organization tree that shows only two fixed organization names and,
 * under a non-root node named by the second of them, lists its users as radio-button leaves. Node
 * ids carry a three-character prefix, "org" or "use", which is stripped before lookup. hasSon
 * consults OrgCacheManager and UserManager. setSon first adds user leaves, pre-selecting the one
 * whose id equals the userid request parameter, then adds matching sub-organizations with
 * node_radiodisabled set.
 */
package com.meltano.eform.systemManager;

import com.meltano.sysmgrcore.entity.Organization;
import com.meltano.sysmgrcore.entity.User;
import com.meltano.sysmgrcore.manager.OrgManager;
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

public class OfficeUserTreeRadio extends COMTree
{


    public boolean hasSon(ITreeNode father)
    {
		String treeID = father.getId(); // treeID是java.lang.String
		// For example, "org15" becomes "15"; an id of three characters or fewer is left as is.
		if (treeID != null && treeID.length() > 3) treeID = treeID.substring(3);
		String type = father.getType();
		try
		{
			UserManager userManager = SecurityDatabase.getUserManager();
			Organization org = new Organization();
			org.setOrgId(treeID);
			// At the root and at org nodes, children exist if there are sub-organizations or users.
			// User nodes are leaves.
			if (father.isRoot())
			{
				if (OrgCacheManager.getInstance().hasSubOrg(treeID)) return true;
				return userManager.isContainUser(org);
			} else if (type.equals("user"))
			{
				return false;
			} else if (type.equals("org") && OrgCacheManager.getInstance().hasSubOrg(treeID))
			{

				return true;
			} else
			{
				// Reached for org nodes without sub-organizations, which still expand when they
				// directly contain users; any other type yields false.
				return type.equals("org") && userManager.isContainUser(org);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}

    public boolean setSon(ITreeNode father, int curLevel)
    {
        String treeID = father.getId(); // treeID是java.lang.String
        if (treeID != null && treeID.length() > 3) treeID = treeID.substring(3);
        Organization org1 = new Organization();
        org1.setOrgId(treeID);
        try
        {
            if (!father.isRoot())
            {

                OrgManager orgManager = SecurityDatabase.getOrgManager();
                Organization fatherOrg = orgManager.getOrgById(treeID);
                String fatherOrgName = fatherOrg.getOrgName();
                // Users are listed only under the parent whose name equals this literal, which is
                // also one of the two names kept when adding sub-organizations below.
                if(fatherOrgName.equals("办公厅")){
                	
            	
            	
            	// Unlike CityLeaderTree, the parameter is not split, so it is compared whole
            	// against each user id.
            	String userid = StringUtils.defaultString(request.getParameter("userid"));
            	UserManager userManager = SecurityDatabase.getUserManager();
            	
            	List userList = userManager.getUserList(org1);
                
                if (userList != null)
                {
                    for (Iterator iterator2 = userList.iterator(); iterator2.hasNext();)
                    {
                        User son = (User) iterator2.next();
                       Map map = new HashMap();
                       if(userid.equals(String.valueOf(son.getUserId())))     {
                    	   map.put("node_radiochecked", true);
                       }else{
                    	   map.put("node_radiochecked", false);
                       }

                        // The "user:<id>,<real name>" value sits in the earlier of the two value
                        // slots, the opposite of CityLeaderTree.
                        addNode(
                                father,
                                "use" + (String.valueOf(son.getUserId())).trim(),
                                son.getUserRealname().trim(),
                                "user",
                                true,
                                curLevel,
                                null,
                                "user:" + (String.valueOf(son.getUserId())) + "," + (son.getUserRealname()),
                                null, map);
                    }
                }
                
            } }
            {
                // Runs for every parent, including the root and the user-listing organization, so
                // sub-organizations are added after any user leaves.
                List orgList = OrgCacheManager.getInstance().getSubOrganizations(treeID);
                if (orgList != null)
                {
                    for (int i = 0; i < orgList.size(); i++)
                    {
                        Organization son = (Organization) orgList.get(i);
                        String treeName = son.getRemark5();
                        if (treeName == null) treeName = son.getOrgName();
                        Map map = new HashMap();
                        map.put("node_radiodisabled", true);
                        // Sub-organizations whose label (remark5, else the name) matches neither
                        // fixed literal are not added.
                        if(treeName.equals("长沙市人民政府")||treeName.equals("办公厅")){
                        	addNode(father, "org" + son.getOrgId().trim(), treeName.trim(), "org", true, curLevel, null, "org:" + son
                                    .getOrgId(), null, map);
                        }
        				
                    

                    }
                    return false; // 有下级机构
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false; // 没有下级机构

    }
}
