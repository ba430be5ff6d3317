/*
 * Reads and prepares form definitions. getDesignForm loads one form's metadata by djid, using a
 * query that also pulls the design and XML text in design mode. produceFormIdBat assigns new form
 * ids for a comma-separated list of source ids and records each old-to-new pair in the target
 * application's tb_formcopy table. copyForm runs that id step first and returns its result.
 * addZero2 supplies the three-digit sequence suffix used when building batch ids.
 */
package com.meltano.eform.business;

import com.meltano.eform.bean.form.DesignForm;
import com.meltano.eform.util.SqlParse;
import com.frameworkset.common.poolman.PreparedDBUtil;
import com.frameworkset.orm.transaction.TransactionException;
import com.frameworkset.orm.transaction.TransactionManager;

import java.sql.SQLException;

import javax.transaction.RollbackException;

import org.apache.log4j.Logger;

public class FormDesignManager {
	private static final Logger logger=Logger.getLogger(FormDesignManager.class.getName());
	/**
	 * 获取设计表单信息,先获取表单基本信息，然后根据设计或运行动态修改sql，
	 * @param djid
	 * @param type 1为设计模式，2为运行模式
	 * @return
	 */
	public static DesignForm getDesignForm(String djid,int type){
		// When no row matches or the query throws, the returned DesignForm is the freshly
		// constructed one with no fields set.
		DesignForm designForm=new DesignForm();
		String strsql1="select t1.djsn,t1.djlx,t1.djposition,t1.isfunction,t1.stmptable,t.eform_id,t.djid,t.store_type,t.remark,t.dj_ver,t.dj_name,t.creator,to_char(t.creattime, 'yyyy-mm-dd hh24:mi:ss') as creattime,t.publishstate,to_char(t.publishtime, 'yyyy-mm-dd hh24:mi:ss') as publishtime,t.publisher,t.dj_mtype,t.procattr,t.hasoffice,t.hasupload,t.hasgaeditor,t.ds_ids,t2.app_id from tb_form t, fc_billzl t1, tb_form_class t2 where t.djid = ?"+
		" and t.djid = t1.djid and t.eform_id = t2.ec_id";
		String strsql2="select t1.djsn,t1.djlx,t1.xmltext,t1.djposition,t1.designtext,t1.isfunction,t1.stmptable,t.eform_id,t.djid,t.store_type,t.remark,t.dj_ver,t.dj_name,t.creator,to_char(t.creattime, 'yyyy-mm-dd hh24:mi:ss') as creattime,t.publishstate,to_char(t.publishtime, 'yyyy-mm-dd hh24:mi:ss') as publishtime,t.publisher,t.dj_mtype,t.procattr,t.hasoffice,t.hasupload,t.hasgaeditor,t.ds_ids,t2.app_id from tb_form t, fc_billzl t1, tb_form_class t2 where t.djid = ?"+
		" and t.djid = t1.djid and t.eform_id = t2.ec_id";
		String strsql="";
		// Only type 1 selects the query with xmltext and designtext; any other value, not only 2,
		// uses the lighter query.
		if(type==1)
			strsql=strsql2;
		else
			strsql=strsql1;
		PreparedDBUtil dbUtil=new PreparedDBUtil();
		try {
			dbUtil.preparedSelect(strsql);
			dbUtil.setString(1, djid);
			dbUtil.executePrepared();
			if(dbUtil!=null&&dbUtil.size()>0){
				designForm.setApp_id(dbUtil.getString(0, "app_id"));
				designForm.setCreator(dbUtil.getString(0, "creator"));
				designForm.setCreattime(dbUtil.getString(0, "creattime"));
				// Numeric columns are read as int and turned into strings, so a hasOffice value of
				// 1 is stored as "1".
				designForm.setDj_mtype(dbUtil.getInt(0, "dj_mtype")+"");
				designForm.setDj_name(dbUtil.getString(0, "dj_name"));
				designForm.setDj_ver(dbUtil.getString(0, "dj_ver"));
				designForm.setDjid(dbUtil.getString(0, "djid"));
				designForm.setDjlx(dbUtil.getString(0, "djlx"));
				designForm.setDjposition(dbUtil.getString(0, "djposition"));
				designForm.setDjsn(dbUtil.getString(0, "djsn"));
				designForm.setDs_ids(dbUtil.getString(0, "ds_ids"));
				designForm.setEform_class_id(dbUtil.getString(0, "eform_id"));
				designForm.setHasGaeditor(dbUtil.getInt(0, "hasGaeditor")+"");
				designForm.setHasOffice(dbUtil.getInt(0,"hasOffice")+"");
				designForm.setHasUpload(dbUtil.getInt(0,"hasUpload")+"");
				designForm.setIsfunction(dbUtil.getString(0, "isfunction"));
				designForm.setProcattr(dbUtil.getInt(0, "procattr")+"");
				designForm.setPublisher(dbUtil.getString(0, "publisher"));
				designForm.setPublishState(dbUtil.getString(0, "publishState"));
				designForm.setPublishTime(dbUtil.getString(0, "publishTime"));
				designForm.setRemark(dbUtil.getString(0, "remark"));
				designForm.setStmptable(dbUtil.getString(0, "stmptable"));
				designForm.setStore_type(dbUtil.getString(0, "store_type"));
				if(type==1){
					designForm.setDesigntext(dbUtil.getString(0, "designtext"));
					designForm.setXmltext(dbUtil.getString(0, "xmltext"));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return designForm;
	}
	
	/**
	 * Left-pads to three digits: 7 gives "007", 42 gives "042", and 100 or more stays unchanged.
	 */
	private static String addZero2(int e){
		String s_e=e+"";
		if(e<10)
			s_e="00"+s_e;
		else if(e<100)
			s_e="0"+s_e;
		return s_e;		
	}
	
	/**
	 * 生成新djid，用来复制表单
	 * 每100个表单取一次唯一id，去掉末3位后拼接3位序号addZero2(1)...addZero2(100)，即001,002..100
	 * @param new_app_id
	 * @param old_djids 逗号分隔的原表单id
	 * @return true for success,false for fail
	 */
	public boolean produceFormIdBat(String new_app_id,String old_djids){
		boolean isSuccess=true;
		// The returned user string is prepended directly to tb_formcopy in the insert statements.
		String appDbUser=SqlParse.getAppDbUser(new_app_id);
		String[] arr_old_djids=null;//表单id集合
		// The list is split only when a comma appears after the first character; a single id takes
		// the else branch.
		if(old_djids!=null&&old_djids.indexOf(",")>0){
			arr_old_djids=old_djids.split(",");
		}
		if(arr_old_djids!=null){
			TransactionManager tm=new TransactionManager();
			try {
				tm.begin();
				String new_djid="";
				int j=0;
				for(int i=0;i<arr_old_djids.length;i++){
					// Every block of 100 ids shares one unique id with its last 3 characters
					// dropped, and j restarts so the suffixes run 001 to 100. With 250 ids, three
					// unique ids are fetched, and the 101st id gets the second base plus "001".
					if(i%100==0){
						new_djid =InstanceIdManager.getUniqueId();
						new_djid=new_djid.substring(0, new_djid.length()-3);
						j=0;
					}
					j++;
					String sql="insert into "+appDbUser+"tb_formcopy(new_djid,old_djid) "+
					" values(?,?)";
					logger.info(sql);
					PreparedDBUtil dbUtil=new PreparedDBUtil();
					dbUtil.preparedInsert(sql);
					dbUtil.setString(1, new_djid+addZero2(j));
					dbUtil.setString(2, arr_old_djids[i]);
					dbUtil.executePrepared();
				}
				// All inserts of the batch commit together; any exception rolls back the whole
				// batch and the method returns false.
				tm.commit();				
			} catch (TransactionException e) {
				isSuccess=false;
				try {
					tm.rollback();
				} catch (RollbackException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}catch (Exception e) {
				isSuccess=false;
				try {
					tm.rollback();
				} catch (RollbackException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}else{
			if(old_djids!=null&&!old_djids.trim().equals("")){
				PreparedDBUtil dbUtil=new PreparedDBUtil();
				// A single id gets a full unique id with no suffix and is inserted outside any
				// transaction.
				String new_djid_onlyone =InstanceIdManager.getUniqueId();
				String sql="insert into "+appDbUser+"tb_formcopy(new_djid,old_djid) "+
				" values(?,?)";
				logger.info(sql);
				try {
					dbUtil.preparedInsert(sql);
					dbUtil.setString(1, new_djid_onlyone);
					dbUtil.setString(2, old_djids);
					dbUtil.executePrepared();
				} catch (SQLException e) {
					isSuccess=false;
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}
	
	
	/**
	 * 表单copy
	 * @param old_app_id
	 * @param new_app_id
	 * @param old_djids
	 * @return
	 */
	public boolean copyForm(String old_app_id,String new_app_id,String old_djids){
		boolean isSuccess=true;
		// Any null argument fails at once without touching the database.
		if(old_app_id==null||new_app_id==null||old_djids==null){
			isSuccess=false;
		}else{
			// No further copy work runs when id generation fails.
			isSuccess=produceFormIdBat(new_app_id,old_djids);
			if(!isSuccess)			{
				return isSuccess;
			}else{
				if(old_djids.indexOf(",")>0){
					String[] arr_old_djids=old_djids.split(",");
					for(int i=0;i<arr_old_djids.length;i++){
					}
				}
			}
		}
		return isSuccess;
	}
	
	public void replaceDesignTextAndXmlText(String old_app_id,String new_app_id,String new_formClass,String old_djid){
		String appDbuser=SqlParse.getAppDbUser(old_app_id);
		String new_appDbUser=SqlParse.getAppDbUser(new_app_id);
		String sql="select t.xmltext,t.designtext from fc_billzl t where t.djid=?";
		PreparedDBUtil dbUtil=new PreparedDBUtil();
		try {
			dbUtil.preparedSelect(sql);
			dbUtil.setString(1, old_djid);
			dbUtil.executePrepared();
			if(dbUtil.size()>0){
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String args[]){
	}
}
