/*
 * Builds a lazily expanded tree of form classes. Each hasSon or setSon call first runs the access
 * check, then takes appId from the request, falling back to the current system ID. hasSon tells
 * whether a node has child classes. setSon adds them as "class" nodes, under parent "0" for the
 * root or the node's own ID otherwise. hasItemSelected reports whether the user may read at least
 * one class in a list.
 */
package com.meltano.eform.formmanage.menu;

import com.meltano.epp.businessClassManager.businessManager.FormClassManager;
import com.meltano.epp.businessClassManager.vo.FormClass;
import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述： 业务类型树
 */

public class FormTree extends COMTree {
	/**
	 * Overwritten by every hasSon and setSon call, so it holds the ID resolved by the latest one.
	 */
	private String appId = "";
	private final String ACCESS_PERMISSION = "readbiztype";
	private final String BIZ_TYPE_RESOURCE = "biztype";

	/**
	 * 描述：是否存在子节点
	 * 
	 * @param father
	 * @return
	 */

	public boolean hasSon(ITreeNode father) {
		// Any exception, including from the access check, is reported as having no children.
		try {
			FormClassManager formClassManager = new FormClassManager();
			AccessControl control = AccessControl.getInstance();
			control.checkAccess(request, response);
			appId = request.getParameter("appId");
			// 应用ID为空时，取当前系统ID
			if (appId == null || appId.equals(""))
				appId = control.getCurrentSystemID();
			FormClass formClass = null;
			List classList = formClassManager.getEformClassList(appId, father
					.getId().trim());

			// One child is enough; the first element returns true at once.
			if (classList.size() > 0) {
				Iterator ite = classList.iterator();
				if (ite.hasNext()) {
					formClass = (FormClass) ite.next();
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 描述：设置业务类型子节点
	 * 
	 * @param father
	 * @param curLevel
	 * @return
	 */

	public boolean setSon(ITreeNode father, int curLevel) {
		FormClassManager formClassManager = new FormClassManager();
		AccessControl control = AccessControl.getInstance();
		control.checkAccess(request, response);
		appId = request.getParameter("appId");
		// 应用ID为空时，取当前系统ID
		if (appId == null || appId.equals(""))
			appId = control.getCurrentSystemID();
		try {
			if (father.isRoot()) {
				List formClassList = formClassManager.getEformClassList(appId,
						"0");
				// A null list skips the loop yet still returns true through the final return; only
				// a ManagerException gives false.
				if (formClassList != null) {
					Iterator iterator = formClassList.iterator();
					while (iterator.hasNext()) {
						FormClass formClass = (FormClass) iterator.next();
						Map propsmap = new HashMap<String, String>();
						// The name is escaped for a single-quoted JavaScript string, backslashes
						// first so later escapes are not doubled. For example It's becomes
						// toUrl('id','class','It\'s').
						propsmap
								.put("nodeLink", "javascript:toUrl('"
										+ formClass.getEc_id() + "','class','"
										+ formClass.getEc_name().replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\x22").replace("&", "\\x26") + "');");
						// At the root the name is URL-encoded for app_name, while child nodes
						// store it as is.
						propsmap.put("app_name", URLEncoder.encode(formClass.getEc_name().trim()));
						propsmap.put("app_id", formClass.getApp_id().trim());
						propsmap.put("eform_class", formClass.getEc_id());
						propsmap.put("class_name", formClass.getEc_name());
						propsmap.put("lis_type", "class");
						// The node's ID and label are trimmed, but eform_class and class_name keep
						// the untrimmed values.
						addNode(father, formClass.getEc_id().trim(),
								formClass.getEc_name().trim(), "class", true,
								curLevel, null, null, null, propsmap);
					}
					return true;
				}
			} else {
				List sonClassList = new ArrayList();
				sonClassList = formClassManager.getEformClassList(appId, father
						.getId().trim());
				if (sonClassList != null) {
					Iterator iterator = sonClassList.iterator();
					while (iterator.hasNext()) {
						FormClass formClass = (FormClass) iterator.next();
						Map propsmap = new HashMap<String, String>();
						propsmap
								.put("nodeLink", "javascript:toUrl('"
										+ formClass.getEc_id() + "','class','"
										+ formClass.getEc_name().replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\x22").replace("&", "\\x26") + "');");
						propsmap.put("app_name", formClass.getEc_name().trim());
						propsmap.put("app_id", formClass.getApp_id().trim());
						propsmap.put("eform_class", formClass.getEc_id());
						propsmap.put("class_name", formClass.getEc_name());
						propsmap.put("lis_type", "class");
						addNode(father, formClass.getEc_id().trim(),
								formClass.getEc_name().trim(), "class", true,
								curLevel, null, null, null, propsmap);
					}
					return true;
				}
			}
		} catch (ManagerException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 业务类型节点对象没有权限返回false，否则返回true
	 * 
	 * @param list
	 * @return
	 */
	public boolean hasItemSelected(List list) {
		// Returns true at the first class with readbiztype permission on biztype; null, empty, or
		// lists without a permitted class give false.
		if (list == null)
			return false;
		Iterator ite = list.iterator();
		FormClass formClass = null;
		while (ite.hasNext()) {
			formClass = (FormClass) ite.next();
			if (super.accessControl.checkPermission(formClass.getEc_id()
					.trim(), ACCESS_PERMISSION, BIZ_TYPE_RESOURCE))
				return true;
		}
		return false;
	}
}
