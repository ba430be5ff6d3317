/*
 * Builds an organization checkbox tree for the COMTree framework, which calls hasSon to decide
 * whether a node can expand and setSon to add its children. hasSon treats the root as always
 * expandable and asks the organization cache about other nodes. setSon turns each cached
 * sub-organization into a node, starting it checked when its id is in the comma-separated org_ids
 * request parameter. Only children of a parent carrying the office name, or children carrying one
 * of the two names tested in the code, are added, and those two names get disabled checkboxes.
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

public class OrgTreeOffice  extends COMTree  {
	/**
	 * 判断是否有儿子节点
	 * 如果父节点为根节点,返回true,否则返回是否有下级机构
	 */
	public boolean hasSon(ITreeNode father) {
		String treeID =father.getId();
		try {
			if(father.isRoot()){
				return true;
			}
			if(OrgCacheManager.getInstance().hasSubOrg(treeID))
				return true;
			else
				return false;
		}catch(Exception e){
			// The failure is printed and the method falls through to false, so the node is treated
			// as having no children.
			e.printStackTrace();
		}
		return false;
	}
	

	public boolean setSon(ITreeNode father, int curLevel) {
		String treeID = father.getId();
		String fatherTreeName=father.getName();
		try {
			//获取checkbox初始选中数据
			String org_ids = StringUtils.defaultString(this.request.getParameter("org_ids"));
			String org_id[]=org_ids.split(",");
			List orglist = OrgCacheManager.getInstance()
					.getSubOrganizations(treeID);				
			if (orglist != null) {	
				for (int i = 0; i < orglist.size(); i++) {
					Organization sonorg = (Organization) orglist.get(i);
					String treeName = "";// 树节点名称 
					// The display name is remark5 when it holds non-whitespace text, otherwise the
					// organization name.
					if(sonorg.getRemark5()==null||sonorg.getRemark5().trim().equals("")){
						treeName=sonorg.getOrgName();
					}else
					treeName=sonorg.getRemark5();

					String orgId = sonorg.getOrgId();// 树id
					Map map = new HashMap();// 树节点属性设置
					int j = 0;
					for (j = 0; j < org_id.length; j++) {
						if (org_id[j].equals(orgId)) {
							map.put("node_checkboxchecked", true);
							break;
						}
					}
					// j only reaches the array length when the loop ended without a match, and
					// then the node starts unchecked.
					if (j >= org_id.length) {
						map.put("node_checkboxchecked", false);
					}
					if(treeName.trim().equals("长沙市人民政府")||treeName.trim().equals("办公厅")){	
						map.put("node_checkboxdisabled",true);
					}	
				// Under a parent whose untrimmed name is the office string every child is added;
				// under any other parent only children named by one of the two strings get a node.
				if (fatherTreeName.equals("办公厅")||treeName.trim().equals("长沙市人民政府")||treeName.trim().equals("办公厅")) {
					this.addNode(father, orgId, treeName.trim(), "org", true,curLevel, null,null,orgId+","+treeName,map);
				}
				}// for
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

}
