/*
 * Supplies one page of forms for a pager tag, scoped to the application ID taken from
 * AppIdThreadLocal. The class_id, djid, djname and bool request parameters, with blanks treated as
 * absent, decide which FormManager query runs.
 */
package com.meltano.eform.formmanage.menu;

import com.meltano.eform.formmanage.dbmanager.FormManager;
import com.meltano.epp.util.AppIdThreadLocal;
import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;

import org.apache.log4j.Logger;

public class FormSeachList extends DataInfoImpl{
	/**
	 * Captured once when the instance is created, not re-read on each getDataList call.
	 */
	private String curAppId = AppIdThreadLocal.get();
	private static Logger logger = Logger.getLogger(FormManager.class.getName());
	
	protected ListInfo getDataList(String sortKey, boolean desc) {
		return null;
	}

	protected ListInfo getDataList(String sortKey, boolean desc, long offset, int maxPagesize) {
		ListInfo formInfo  = new ListInfo();
		String classID = request.getParameter("class_id");
		String appId = curAppId;
		String djId = request.getParameter("djid");
		String djName = request.getParameter("djname");
		String bool = request.getParameter("bool");
		// Empty strings become null so the null checks below treat a blank field like a missing
		// one.
		if(classID != null && classID.length() == 0) classID = null;
		if(djId != null && djId.length() == 0) djId = null;
		if(djName != null && djName.length() == 0) djName = null;
		logger.info("app_id:" + appId + " classID:" + classID + " djId:" + djId + " djName:" + djName);
		try{
				FormManager formManager = new FormManager();
				// With no class the whole application is searched; bool "true" with no ID or name
				// uses the newer query with empty strings; a class alone lists that class;
				// otherwise all filters apply. For example class_id=7, djid="" and no bool reaches
				// getEformList("7", ...).
				if(classID == null){
					formInfo = formManager.getEformListFromApp(appId, djId, djName, offset, maxPagesize);
				}else if((bool != null) && bool.equalsIgnoreCase("true") && ("true".equalsIgnoreCase(bool)) && (djId == null) && (djName == null)){
				    formInfo = formManager.getEformListFromAppNew(appId,  classID,  "",  "",offset, maxPagesize);
				}else if(djId == null && djName == null){
					formInfo = formManager.getEformList(classID, offset, maxPagesize);
				}else{
				    formInfo = formManager.getEformListFromAppNew(appId,  classID,  djId,  djName,offset, maxPagesize);
				}
		}catch(Exception e){
			logger.info(e.getMessage());
			e.printStackTrace();
		}	
		return formInfo;
	}
}
