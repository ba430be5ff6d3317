/*
 * Builds an organization checkbox tree from the organization cache for the COMTree framework, with
 * hasSon deciding whether a node expands and setSon adding its children. hasSon treats the root as
 * always expandable. Each child starts checked when its id is in the comma-separated org_ids
 * request parameter, and the child named by the government string gets a disabled checkbox.
 * Children whose trimmed name matches any entry in a fixed list of names are left out of the tree.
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

public class OrgTreeWbj  extends COMTree  {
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
			// Errors are printed and the node is treated as having no children.
			e.printStackTrace();
		}
		return false;
	}
	

	public boolean setSon(ITreeNode father, int curLevel) {
		String treeID = father.getId();		
		try {
			//获取checkbox初始选中数据
			String org_ids = StringUtils.defaultString(this.request.getParameter("org_ids"));
			// A missing org_ids parameter becomes an empty string through defaultString, so split
			// never sees null; ids compare exactly, so "5, 6" yields " 6", which does not match id
			// 6.
			String org_id[]=org_ids.split(",");
			List orglist = OrgCacheManager.getInstance()
					.getSubOrganizations(treeID);				
			if (orglist != null) {	
				for (int i = 0; i < orglist.size(); i++) {
					Organization sonorg = (Organization) orglist.get(i);
					String treeName = "";// 树节点名称 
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
					// Reaching the array length means no selected id equalled this org id.
					if (j >= org_id.length) {
						map.put("node_checkboxchecked", false);
					}
					if(treeName.trim().equals("长沙市人民政府")){	
						map.put("node_checkboxdisabled",true);
					}	
				 
							// 不显示的机构
							Boolean hidden=false;
							// Names are trimmed before comparison, so a stored name with
							// surrounding spaces is still hidden.
							String[] noneDisplayOrg=new String[]{"办公厅","芙蓉区","雨花区","岳麓区","开福区","天心区","长沙县","浏阳市","望城县","宁乡县","长沙经济技术开发区","长沙高新技术产业开发区"};
							for(int t=0;t<noneDisplayOrg.length;t++){
								if(treeName.trim().equals(noneDisplayOrg[t])){
									hidden=true;
									break;
								}
							}
							if(!hidden){
								// The node id is the raw org id, and its value appends the
								// untrimmed name after a comma, so id 12 named X gives 12,X.
								this.addNode(father, orgId, treeName.trim(), "org", true,
										curLevel, null, null,orgId+","+treeName, map);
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
