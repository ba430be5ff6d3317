/*
 * Records that a form has been instantiated and checks whether a given form instance already
 * exists in tb_form_instance. saveInstanceForm wraps the ids in a RunForm and calls its save(),
 * while saveRunForm runs the insert directly. getFormIsInstanced counts matching rows and returns
 * true only when the count is positive; no rows or a query error give false.
 */
package com.meltano.eform.business;

import com.meltano.eform.bean.form.RunForm;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class FormRunManager {
	private static final Logger logger=Logger.getLogger(FormRunManager.class.getName());
	public static boolean saveRunForm(RunForm runForm){
		boolean isSuccess=false;
		String djid=runForm.getDjid();
		String cc_form_instanceid=runForm.getCc_form_instanceid();
		String strsql="insert into tb_form_instance (djid,cc_form_instanceid) values(?,?)";
		PreparedDBUtil dbUtil=new PreparedDBUtil();
		try {
			dbUtil.preparedInsert(strsql);
			dbUtil.setString(1, djid);
			dbUtil.setString(2, cc_form_instanceid);
			dbUtil.executePrepared();
			isSuccess=true;
		} catch (SQLException e) {
			isSuccess=false;
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	public static boolean saveInstanceForm(String djid,String cc_form_instanceid){
		boolean isSuccess=false;
		RunForm runForm=new RunForm(djid, cc_form_instanceid);
		// Returns whatever RunForm.save() reports.
		isSuccess=runForm.save();
		return isSuccess;
	}
	
	public static boolean getFormIsInstanced(String djid,String cc_form_instanceid){
		boolean isInstanced = false;
		String strsql="select count(1) as num from tb_form_instance t where t.djid=?"+
    	" and t.cc_form_instanceid=?";
    	logger.info("getFormIsInstanced strsql:"+strsql);
    	PreparedDBUtil dbUtil=new PreparedDBUtil();
        try {
			dbUtil.preparedSelect(strsql);
			dbUtil.setString(1, djid);
			dbUtil.setString(2, cc_form_instanceid);
			dbUtil.executePrepared();
			if(dbUtil!=null&&dbUtil.size()>0){
				int num=dbUtil.getInt(0,0);
				if(num>0)
					isInstanced=true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isInstanced;
	}	
}
