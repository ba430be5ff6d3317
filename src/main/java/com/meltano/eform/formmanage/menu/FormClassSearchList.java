/*
 * Supplies one page of form classes for a pager tag. It reads the application ID from the session
 * and asks FormClassManager for the classes whose parent is "0", the same parent FormTree uses for
 * its root nodes.
 */
package com.meltano.eform.formmanage.menu;

import com.meltano.epp.businessClassManager.businessManager.FormClassManager;
import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;

import org.apache.log4j.Logger;

public class FormClassSearchList extends DataInfoImpl{
	private static final Logger logger = Logger.getLogger(FormClassSearchList.class.getName()) ;

	protected ListInfo getDataList(String sortKey, boolean desc) {
		return null;
	}

	/**
	 * Errors from the manager are logged and swallowed, so a failure returns the empty ListInfo
	 * created first.
	 */
	protected ListInfo getDataList(String sortKey, boolean desc, long offset, int maxPagesize) {
		ListInfo formClassInfo  = new ListInfo();
		String appID = (String)session.getAttribute("subsystem_id");
		try{
				FormClassManager formClassManager = new FormClassManager();
				formClassInfo = formClassManager.getEformClassList(appID, "0", offset, maxPagesize);
		}catch(Exception e){
			logger.info(e.getMessage());
			e.printStackTrace();
		}	
		return formClassInfo;
	}

}
