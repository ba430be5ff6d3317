/*
 * Records and looks up per-form-instance runtime data for form controls in database tables, one
 * table per control kind. saveRunCtrl is the entry point for creating an instance: it gets a new
 * instance id from InstanceIdManager for the control type, builds the matching bean and calls its
 * save(). The save* methods each run one parameterised insert and turn any SQLException into a
 * false result. getDatasetByIds rebuilds a dataset's settings by scanning the control's design
 * XML, and the getContrlInsid overloads pick a table from the control id's prefix to find the
 * stored instance id.
 */
package com.meltano.eform.business;

import com.meltano.eform.bean.control.RunDatasetCtrl;
import com.meltano.eform.bean.control.RunGaeditorCtrl;
import com.meltano.eform.bean.control.RunOfficeCtrl;
import com.meltano.eform.bean.control.RunUploadCtrl;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ControlRunManager {
	private static final Logger logger=Logger.getLogger(ControlRunManager.class.getName());
	/**
	 * 把数据源存入数据库
	 * @param dataset
	 * @return boolean
	 */
    public static boolean saveDatasetToDB(RunDatasetCtrl dataset){
    	// Reports true only once executePrepared returns without throwing; an SQLException is
    	// printed and turns into false, so callers see no exception.
    	boolean isSuccess=false;
    	String djid=dataset.getDjid();
		String ctrlId=dataset.getCtrlId();
		String cc_form_instanceid=dataset.getCc_form_instanceid();
		int ds_type=dataset.getDs_type();
		String ds_sql=dataset.getDs_sql();
		String ds_tbname=dataset.getDs_tbname();
		String remark=dataset.getRemark();
		
		StringBuffer sqlBuffer=new StringBuffer();
		sqlBuffer.append("insert into ")
		.append("tb_ctrl_dataset_run (djid,ctrlid,cc_form_instanceid,ds_type,ds_sql,ds_tbname,remark)")
		.append(" values (?,?,?,?,?,?,?)");
		String strsql=sqlBuffer.toString();
		PreparedDBUtil dbUtil=new PreparedDBUtil();
		try {
			dbUtil.preparedInsert(strsql);
			dbUtil.setString(1, djid);
			dbUtil.setString(2, ctrlId);
			dbUtil.setString(3, cc_form_instanceid);
			dbUtil.setInt(4, ds_type);
			dbUtil.setString(5, ds_sql);
			dbUtil.setString(6, ds_tbname);
			dbUtil.setString(7, remark);
			dbUtil.executePrepared();
			isSuccess=true;
		} catch (SQLException e) {
			isSuccess=false;
			e.printStackTrace();
		}
		return isSuccess;
    }
    
    /**
     * Creates the editor's run row with an empty BLOB in gadata and a uri made from the instance
     * id; for ctrl_insid "abc" the uri is "/abc.gadoc". Like the other save methods it returns
     * false on SQLException.
     */
    public static boolean saveRunGaeditor(RunGaeditorCtrl runGaeditor){
    	boolean isSuccess=true;
    	String djid=runGaeditor.getDjid();
    	String ctrlId=runGaeditor.getCtrlId();
    	String ctrl_insid=runGaeditor.getCtrl_insid();
    	String cc_form_instanceid=runGaeditor.getCc_form_instanceid();
    	PreparedDBUtil dbUtil=new PreparedDBUtil();
    	try {
			String insertSql="insert into td_form_gaeditdata(uri,gadata,djid,ctrlid,cc_form_instanceid,ctrl_insid)"+
					" values(?,EMPTY_BLOB(),?,?,?,?)";
			dbUtil.preparedInsert(insertSql);
			dbUtil.setString(1, "/"+ctrl_insid+".gadoc");
			dbUtil.setString(2, djid);
			dbUtil.setString(3, ctrlId);
			dbUtil.setString(4, cc_form_instanceid);
			dbUtil.setString(5, ctrl_insid);
			dbUtil.executePrepared();
			isSuccess=true;
		} catch (SQLException e) {
			isSuccess=false;
			e.printStackTrace();
		}
    	return isSuccess;
    }
    
    /**
     * allowDelete is stored as given; saveRunCtrl passes 1 for both upload and ExtUpload controls.
     */
    public static boolean saveRunUpload(RunUploadCtrl runUpload){
    	boolean isSuccess=false;
    	String djid=runUpload.getDjid();
    	String ctrlid=runUpload.getCtrlId();
    	String cc_form_instanceid=runUpload.getCc_form_instanceid();
    	String ctrl_insid=runUpload.getCtrl_insid();
    	int allowDelete=runUpload.getAllowDelete();
    	PreparedDBUtil dbUtil=new PreparedDBUtil();
    	String insertSql="insert into tb_ctrl_upload_run (djid,ctrlid,cc_form_instanceid,ctrl_insid,allowdelete)"+
    			" values (?,?,?,?,?)";
    	try {
			dbUtil.preparedInsert(insertSql);
			dbUtil.setString(1, djid);
			dbUtil.setString(2, ctrlid);
			dbUtil.setString(3, cc_form_instanceid);
			dbUtil.setString(4, ctrl_insid);
			dbUtil.setInt(5, allowDelete);
			dbUtil.executePrepared();
			isSuccess=true;
		} catch (SQLException e) {
			isSuccess=false;
			e.printStackTrace();
		}
    	return isSuccess;
    	    	
    }
    
    /**
     * status is stored as a string; saveRunCtrl creates new office instances with status "0".
     */
    public static boolean saveRunOffice(RunOfficeCtrl runOffice){
    	boolean isSuccess=false;
    	String djid=runOffice.getDjid();
    	String ctrlid=runOffice.getCtrlId();
    	String cc_form_instanceid=runOffice.getCc_form_instanceid();
    	String ctrl_insid=runOffice.getCtrl_insid();
    	String status=runOffice.getStatus();
    	String insertSql="insert into tb_ctrl_office_run (djid,ctrlid,cc_form_instanceid,ctrl_insid,status)"+
    	" values (?,?,?,?,?)";
    	PreparedDBUtil dbUtil=new PreparedDBUtil();
    	try {
			dbUtil.preparedInsert(insertSql);
			dbUtil.setString(1, djid);
			dbUtil.setString(2, ctrlid);
			dbUtil.setString(3, cc_form_instanceid);
			dbUtil.setString(4, ctrl_insid);
			dbUtil.setString(5, status);
			dbUtil.executePrepared();
			isSuccess=true;
		} catch (SQLException e) {
			isSuccess=false;
			e.printStackTrace();
		}
    	return isSuccess;
    }
  
    /**
     * 从数据库中读取dataset
     * @param djid
     * @param ctrlId
     * @param cc_form_instanceid
     * @return RunDatasetCtrl
     */
    public static RunDatasetCtrl getDatasetByIds(String djid,String ctrlId,String cc_form_instanceid){
    	// The returned bean always carries the three ids; if no design row matches or the query
    	// throws, its dataset fields keep the defaults 0, "" and "".
    	RunDatasetCtrl dataset=new RunDatasetCtrl(djid,ctrlId,cc_form_instanceid);
    	String strsql="select t.ctrlxml from tb_ctrl_design t where t.djid=?"+
    	" and t.ctrlid=?";
    	PreparedDBUtil dbUtil=new PreparedDBUtil();
    	int ds_type=0;
    	String ds_sql="";
    	String ds_tbname="";
    	String remark="";
    	try {
			dbUtil.preparedSelect(strsql);
			dbUtil.setString(1, djid);
			dbUtil.setString(2, ctrlId);
			dbUtil.executePrepared();
			if(dbUtil!=null&&dbUtil.size()>0){
				String ctrlXml=dbUtil.getString(0, 0);
				// Each attribute is read by skipping the attribute name plus one quote character
				// and taking text up to the next double quote. "multiResult=" is 12 characters, so
				// +13 lands just after the opening quote. A value of "是" gives ds_type 1 and
				// anything else gives 0.
				int posMultiResult=ctrlXml.indexOf("multiResult=");
				if(posMultiResult!=-1){
					String ctrlXml1=ctrlXml.substring(posMultiResult+13);
					// If no closing double quote follows, indexOf returns -1 and substring throws
					// StringIndexOutOfBoundsException, which the SQLException handler does not
					// catch.
					String value=ctrlXml1.substring(0,ctrlXml1.indexOf("\""));
					if("是".equals(value))
						ds_type=1;
					else
						ds_type=0;
				}
				//opensql="SELECT ff.fieldlabel as 姓名 ,ff.fieldval as 中国 from tmp_formfielddata  ff" >
				int posOpensql=ctrlXml.indexOf("opensql=");
				if(posOpensql!=-1){
					// "opensql=" is 8 characters, so +9 skips the opening quote. Single quotes in
					// the stored SQL are then turned into double quotes, so a value such as 'x'
					// becomes "x".
					String ctrlXml1=ctrlXml.substring(posOpensql+9);
					String value=ctrlXml1.substring(0,ctrlXml1.indexOf("\""));
					value=value.replaceAll("\'", "\"");
					ds_sql=value;
				}
				//saveastable="tmp_formfielddata">
				int posDsTable=ctrlXml.indexOf("saveastable=");
				if(posDsTable!=-1){
					// For saveastable="tmp_formfielddata" this skips 13 characters and yields
					// ds_tbname tmp_formfielddata.
					String ctrlXml1=ctrlXml.substring(posDsTable+13);
					String value=ctrlXml1.substring(0,ctrlXml1.indexOf("\""));
					ds_tbname=value;
				}
			}
			dataset.setDs_type(ds_type);
			dataset.setDs_sql(ds_sql);
			dataset.setDs_tbname(ds_tbname);
			dataset.setRemark(remark);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return dataset;
    }
    
    /**
     * 保存运行控件
     * @param djid
     * @param ctrlType
     * @param ctrlId
     * @param cc_form_instanceid
     * @return boolean
     */
    public static boolean saveRunCtrl(String djid,String ctrlType,String ctrlId,String cc_form_instanceid){
    	boolean isSuccess=false;
    	// The dataset branch creates nothing and leaves isSuccess false, so a dataset control is
    	// logged as a failure and returns false. A ctrlType matching no branch also returns false.
    	if("dataset".equals(ctrlType)){
    		// dataset控件不在此实例化
    	}else if("gaEditor".equals(ctrlType)){
    		// Each managed type gets a fresh instance id from InstanceIdManager before its bean is
    		// saved.
    		String ctrl_insid=InstanceIdManager.getControlInstanceId(ctrlType);
    		RunGaeditorCtrl runGaeditor=new RunGaeditorCtrl(djid,ctrlId,cc_form_instanceid,ctrl_insid);
    	    isSuccess=runGaeditor.save();
    	}else if("WebOffice".equals(ctrlType)){
    		String ctrl_insid=InstanceIdManager.getControlInstanceId(ctrlType);
    		RunOfficeCtrl runOfficeCtrl=new RunOfficeCtrl(djid, ctrlId, cc_form_instanceid, ctrl_insid, "0");
    		isSuccess=runOfficeCtrl.save();
    	}else if("upload".equals(ctrlType)||"ExtUpload".equals(ctrlType)){
    		String ctrl_insid=InstanceIdManager.getControlInstanceId(ctrlType);
    		RunUploadCtrl runUploadCtrl=new RunUploadCtrl(djid,ctrlId,cc_form_instanceid,ctrl_insid,1);
    		isSuccess=runUploadCtrl.save();
    	}
    	if(!isSuccess){
    		logger.error(ctrlType+"控件实例化失败！");
    	}else{
    		logger.info(ctrlType+"控件实例化成功！");
    	}
    	return isSuccess;
    }
    
    public static String getOfficeStatus(String djid,String ctrlid,String actDefId){
    	String strsql="";
    	return "";
    }
    
    /**
     * Unlike the two-argument overload, this one starts from the upload table query, so a control
     * id with an unknown prefix still runs that query instead of skipping the lookup. Returns "-1"
     * when no row matches and "" if the query throws.
     */
    public static String getContrlInsid(String djid,String ctrlId,String cc_form_instanceid){
    	String ctrl_insid="";
    	String strsql="select t.ctrl_insid from tb_ctrl_upload_run t where t.djid=?"+
    	" and t.ctrlid=? and cc_form_instanceid=?";
    	// The table is chosen by the control id's prefix, so an id such as "WebOffice2" reads
    	// tb_ctrl_office_run.
    	if(ctrlId.startsWith("gaEditor")){
    		strsql="select t.ctrl_insid from td_form_gaeditdata t where t.djid=?"+
	    	" and t.ctrlid=? and cc_form_instanceid=?";
    	}else if(ctrlId.startsWith("WebOffice")){
    		strsql="select t.ctrl_insid from tb_ctrl_office_run t where t.djid=?"+
	    	" and t.ctrlid=? and cc_form_instanceid=?";
    	}else if(ctrlId.startsWith("upload")||ctrlId.startsWith("ExtUpload")){
    		strsql="select t.ctrl_insid from tb_ctrl_upload_run t where t.djid=?"+
	    	" and t.ctrlid=? and cc_form_instanceid=?";
    	}else{
    		logger.info("getControlInsid, 控件"+ctrlId+"没有被管理起来，无法获得ctrl_insid");
    	}
    	logger.info("getControlInsid,strsql:"+strsql+"================="+Thread.currentThread().getName());
    	PreparedDBUtil dbUtil=new PreparedDBUtil();
    	try {
			dbUtil.preparedSelect(strsql);
			dbUtil.setString(1, djid);
			dbUtil.setString(2, ctrlId);
			dbUtil.setString(3, cc_form_instanceid);
			dbUtil.executePrepared();
			if(dbUtil!=null&&dbUtil.size()>0){
				ctrl_insid=dbUtil.getString(0, "ctrl_insid");
			}else{
				logger.info("getControlInsid 表单"+djid+"的"+ctrlId+"没有被"+cc_form_instanceid+"实例化！");
				ctrl_insid="-1";
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ctrl_insid;
    }
    
    /**
     * Binds cc_form_instanceid first and ctrlId second, the reverse of the three-argument
     * overload. An unknown prefix leaves strsql empty and returns "" without a query; no matching
     * row returns "-1".
     */
    public static String getContrlInsid(String ctrlId,String cc_form_instanceid){
    	String ctrl_insid="";
    	String strsql="";
    	if(ctrlId.startsWith("gaEditor")){
    		strsql="select t.ctrl_insid from td_form_gaeditdata t where cc_form_instanceid=? and ctrlid = ?";
    	}else if(ctrlId.startsWith("WebOffice")){
    		strsql="select t.ctrl_insid from tb_ctrl_office_run t where cc_form_instanceid=? and ctrlid = ?";
    	}else if(ctrlId.startsWith("upload")||ctrlId.startsWith("ExtUpload")){
    		strsql="select t.ctrl_insid from tb_ctrl_upload_run t where cc_form_instanceid=? and ctrlid = ?";
    	}else{
    		logger.info("getControlInsid, "+ctrlId+"控件没有被管理起来，无法获得ctrl_insid");
    	}
    	logger.info("getControlInsid,strsql:"+strsql);
    	if(!strsql.equals("")){
    		PreparedDBUtil dbUtil=new PreparedDBUtil();
        	try {
    			dbUtil.preparedSelect(strsql);
    			dbUtil.setString(1, cc_form_instanceid);
    			dbUtil.setString(2, ctrlId);
    			dbUtil.executePrepared();
    			if(dbUtil!=null&&dbUtil.size()>0){
    				ctrl_insid=dbUtil.getString(0, "ctrl_insid");
    			}else{
    				logger.info("getControlInsid "+ctrlId+"控件没有被"+cc_form_instanceid+"实例化！");
    				ctrl_insid="-1";
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
		return ctrl_insid;
    }
    
    public static void main(String[] args){
    	ControlRunManager.getDatasetByIds("430","dataset1","123");
    }
}
