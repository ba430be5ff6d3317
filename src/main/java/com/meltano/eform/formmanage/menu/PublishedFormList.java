/*
 * Supplies one page of forms with status "1" for the class named by the class_id request
 * parameter, for a pager tag.
 */
package com.meltano.eform.formmanage.menu;

import com.meltano.eform.formmanage.dbmanager.FormManager;
import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;

import org.apache.log4j.Logger;

public class PublishedFormList extends DataInfoImpl{
	private static final Logger logger = Logger.getLogger(PublishedFormList.class.getName()) ;

	protected ListInfo getDataList(String sortKey, boolean desc) {
		return null;
	}

	protected ListInfo getDataList(String sortKey, boolean desc, long offset, int maxPagesize) {
		ListInfo templateInfo  = new ListInfo();
		// Passed on as is, so a missing parameter reaches the query as null.
		String classID = request.getParameter("class_id");
		logger.info("classID:" + classID);
		// A failure is logged and the empty ListInfo is returned.
		try{
				FormManager formManager = new FormManager();
				templateInfo = formManager.getEformListByStatus(classID, "1", offset, maxPagesize);
		}catch(Exception e){
			logger.info(e.getMessage());
			e.printStackTrace();
		}	
		return templateInfo;
	}
}
