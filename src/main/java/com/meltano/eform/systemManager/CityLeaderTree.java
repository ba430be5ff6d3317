/*
 * Builds an organization tree that shows only one fixed organization name and, under a non-root
 * node carrying that name, lists its users as checkbox leaves. Node ids carry a three-character
 * prefix, "org" for organizations and "use" for users, which both methods strip before looking the
 * id up. hasSon answers from OrgCacheManager and UserManager. setSon adds user nodes pre-checked
 * from the comma-separated userid request parameter, then adds the matching sub-organization with
 * node_checkboxdisabled set.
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

public class CityLeaderTree extends COMTree
{

	public boolean hasSon(ITreeNode father)
	{

		String treeID = father.getId(); // treeID是java.lang.String
		// Strips the node-type prefix, so "org42" becomes "42"; a null id or one of three
		// characters or fewer is used unchanged.
		if (treeID != null && treeID.length() > 3) treeID = treeID.substring(3);
		String type = father.getType();
		try
		{
			UserManager userManager = SecurityDatabase.getUserManager();
			Organization org = new Organization();
			org.setOrgId(treeID);
			// At the root, children exist if the organization has sub-organizations or directly
			// contains users; below the root, only org nodes with sub-organizations report
			// children.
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
				return false;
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
				// User leaves are listed only beneath the organization whose name equals this
				// literal.
				if (fatherOrgName.equals("长沙市人民政府"))
				{
				String userid = StringUtils.defaultString(request.getParameter("userid"));
				String userids[] = userid.split(",");
				UserManager userManager = SecurityDatabase.getUserManager();
				List userList = userManager.getUserList(org1);
				if (userList != null)
				{
					for (Iterator iterator2 = userList.iterator(); iterator2.hasNext();)
					{
						User son = (User) iterator2.next();
						// 设置选中状态
						Map map = new HashMap();
						int k;
						// k equals userids.length only when no requested id matches this user's
						// id, which marks the node unchecked.
						for (k = 0; k < userids.length; k++)
						{
							if (userids[k].equals(String.valueOf(son.getUserId())))
							{
								map.put("node_checkboxchecked", true);
								break;
							}
						}
						if (k >= userids.length)
						{
							map.put("node_checkboxchecked", false);
						}

						addNode(father, "use" + (String.valueOf(son.getUserId())).trim(),
								son.getUserRealname().trim(), "user", true, curLevel, null, null,
								"user:" + String.valueOf(son.getUserId()) + "," + son.getUserRealname(), map);
					}
				} }
			}

			{

				// Runs for the root as well as org nodes; each sub-organization is labelled by
				// remark5, falling back to the organization name when remark5 is null.
				List orgList = OrgCacheManager.getInstance().getSubOrganizations(treeID);
				if (orgList != null)
				{
					for (int i = 0; i < orgList.size(); i++)
					{
						Organization son = (Organization) orgList.get(i);
						String treeName = son.getRemark5();
						if (treeName == null) treeName = son.getOrgName();
						Map map = new HashMap();
						map.put("node_checkboxdisabled", true);
						// Sub-organizations with any other label are not added.
						if (treeName.equals("长沙市人民政府"))
						{
							addNode(father, "org" + son.getOrgId().trim(), treeName.trim(), "org", true, curLevel, null, null,
									"org:" + son.getOrgId(), map);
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
