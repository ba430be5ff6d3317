/*
 * Returns an empty data source name for any module id.
 */
package com.meltano.eform.util;

public class IFUtil{
	
	public static String getDbName(String  moudleId){
		return "";
	}

}
