/*
 * Gives the current data source name, either from the session attribute "menuDatasource" or from
 * the part of the current thread's name after the "_creatorepp_" prefix.
 */
package com.meltano.eform.util;

import com.meltano.eform.formmanage.dbmanager.FormManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/** 
 * 获取数据源管理 工具类
 */
public class GetDBUtil {
    private static Logger logger = Logger.getLogger(FormManager.class.getName());

    public static String getDbName(HttpServletRequest req) { 
    	// Gives null when the attribute is not set; getSession creates a session if none exists.
    	String ret = (String)req.getSession().getAttribute("menuDatasource");
    	logger.info("DBNAME:"+ret);
    	return ret;
    }
    
    /**
     * <p>描述:获取当前数据源</p>
     * @return
     */
    public static String getDbName(){
    	// 数据源名由线程名前缀之后的部分给出
    	String appDB = Thread.currentThread().getName();
    	// A thread named "_creatorepp_abc" gives "abc"; no prefix, a blank suffix or the text
    	// "null" all give null.
    	if(appDB!=null && appDB.startsWith("_creatorepp_")){
    		appDB = appDB.substring("_creatorepp_".length(), appDB.length());
    		if(!"".equals(appDB.trim())&&!appDB.trim().equals("null")){
    			return appDB;
    		}
    	}
    	logger.info("DBNAME:"+appDB);
    	return null;
    }

}
