/*
 * Supplies one page of form templates for a pager tag, always under the fixed application ID
 * "module". The class_id, djid, djname and bool request parameters choose the query, with blank
 * values treated as absent.
 */
package com.meltano.eform.formmanage.menu;

import com.meltano.eform.formmanage.dbmanager.FormManager;
import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;

import org.apache.log4j.Logger;

public class FormTemplateList extends DataInfoImpl{
	private static Logger logger = Logger.getLogger(FormManager.class.getName());

	protected ListInfo getDataList(String sortKey, boolean desc) {
		return null;
	}

	protected ListInfo getDataList(String sortKey, boolean desc, long offset, int maxPagesize) {
		ListInfo templateInfo  = new ListInfo();
		String classID = request.getParameter("class_id");
		String appId = "module";
		String djId = request.getParameter("djid");
		String djName = request.getParameter("djname");
		String bool = request.getParameter("bool");
		if(classID != null && classID.length() == 0) classID = null;
		if(djId != null && djId.length() == 0) djId = null;
		if(djName != null && djName.length() == 0) djName = null;
		logger.info("app_id:" + appId + " classID:" + classID + " djId:" + djId + " djName:" + djName);
		try{
				FormManager formManager = new FormManager();
				// No class searches all templates by ID and name; a class with both filters given
				// uses the class-scoped query with them.
				if(classID == null){
					templateInfo = formManager.getEformTemplateFromApp(appId, djId, djName, offset, maxPagesize);
				}else if(djId == null && djName == null){
					// Any bool value, even "false", switches to the app-scoped query with empty ID
					// and name; only a missing bool lists templates by class alone.
					if(bool==null){
						templateInfo = formManager.getEformTemplateByClassId(classID, offset, maxPagesize);
					}else{
						templateInfo = formManager.getEformTemplateFromAppNew(appId, classID, "", "", offset, maxPagesize);
					}
					
				}else{
					templateInfo = formManager.getEformTemplateFromAppNew(appId, classID, djId, djName, offset, maxPagesize);
				}
		}catch(Exception e){
			logger.info(e.getMessage());
			e.printStackTrace();
		}	
		return templateInfo;
	}
}
