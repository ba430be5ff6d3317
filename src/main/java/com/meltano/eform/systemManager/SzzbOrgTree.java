/*
 * Builds the submission organization checkbox tree for the COMTree framework. hasSon treats the
 * root as always expandable and other nodes as expandable when the organization cache lists
 * sub-organizations. setSon adds every cached child and disables the checkbox for the two names
 * tested in the code. Any other child starts checked when its id is in the comma-separated org_ids
 * request parameter.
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

/**
 * 报送组织树
 */
public class SzzbOrgTree extends COMTree {

	/**
	 * 判断儿子节点是否存在
	 * @param father 父节点
	 * @return 父节点为根节点,返回true,否则返回是否有下级机构
	 */
	public boolean hasSon(ITreeNode father) {
		String treeID = father.getId();
		try {
			if (father.isRoot()) {
				return true;
			}
			if (OrgCacheManager.getInstance().hasSubOrg(treeID))
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加儿子节点
	 * @param father 父节点
	 * @param curLevel 子节点的层
	 */
	public boolean setSon(ITreeNode father, int curLevel) {
		String treeID = father.getId();
		try {
			List orglist = OrgCacheManager.getInstance().getSubOrganizations(
					treeID);
			// 获取checkbox初始选中数据
			String org_ids = StringUtils.defaultString(this.request
					.getParameter("org_ids"));
			String org_id[] = org_ids.split(",");
			if (orglist != null) {
				for (int i = 0; i < orglist.size(); i++) {
					Organization sonorg = (Organization) orglist.get(i);
					String treeName = "";// 树节点名称
					// A null or blank remark5 falls back to the organization name.
					if (sonorg.getRemark5() == null
							|| sonorg.getRemark5().trim().equals("")) {
						treeName = sonorg.getOrgName();
					} else {
						treeName = sonorg.getRemark5();
					}

					String orgId = sonorg.getOrgId();// 树id
					Map map = new HashMap();// 树节点属性设置
					// The comparison is exact and untrimmed, so a name with surrounding spaces is
					// not disabled; disabled nodes get no checked entry at all.
					if(treeName.equals("长沙市人民政府")){
						//设置人民政府不可选
						map.put("node_checkboxdisabled", true);
					}else if(treeName.equals("公共栏目")){
						//设置公共栏目不可选
						map.put("node_checkboxdisabled",true);
					}else{
						
				
						int j = 0;
						for (j = 0; j < org_id.length; j++) {
							if (org_id[j].equals(orgId)) {
								map.put("node_checkboxchecked", true);
								break;
							}
						}
						if (j >= org_id.length) {
							map.put("node_checkboxchecked", false);
						}
				}
					// The node value is the id and the untrimmed name joined by a comma, so id 5
					// named X gives 5,X.
					this.addNode(father, orgId, treeName.trim(), "org", true,
							curLevel, null, null, orgId + "," + treeName, map);
				}// for
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even when the cache returns null or an exception was caught.
		return true;
	}

}
