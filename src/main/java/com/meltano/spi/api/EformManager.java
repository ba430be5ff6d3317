package com.meltano.spi.api;

import com.meltano.spi.bean.Eform;
import com.meltano.spi.bean.OctlGwcsFileInfo;
import com.lutris.appserver.server.sql.DBConnection;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Read access to electronic form definitions, controls and attachments. It returns the
 * com.meltano.spi.bean.Eform type.
 */
public interface EformManager {
	/**
	 *根据eform_id获取元素的所有信息
	 * @param eformId - 电子表单唯一标识
	 */
	public Eform getEformMessage(String eformId);
	
	/**
	 * 获取控件列表
	 */
	public List queryFormCtrls(String djid, String eformId) ;
	
	/**
	 *判断某表样是否具有流程按钮
	 * 
	 * @param djId -
	 *            电子表单ID
	 */
	public boolean hasWorkFlowButton(String djId);
	
	/**
	 * 判断某表样是否具有流程按钮
	 */
	public boolean hasWorkFlowButton(DBConnection conn, String djId);
	/**
	 * 根据表样备注取得表单djid
	 */
	public String getDjidByRemark(String remark);
	
	/**
	 * 得到表样的实体结构
	 */
	public List getFormDataStruct(String djId);
	
	/**
	 * 
	 * @param type - 点选ART表单所有存在的附件
	 */
	public Map getAllAttachment(String type, String eformInstanceId) throws Exception;
	
	public OctlGwcsFileInfo getOctlGwcsFileInfo(String fileId,String djid,boolean ischeck);
	
	/**
	 * 取eform表单中的附件
	 * 
	 * @param epersistentObjectId
	 *            表单当前操作实例id
	 * @param attachGroupId
	 *            附件分组id,如果是无分组附件，应为-1
	 */
	public List getAttachInfo(String epersistentObjectId, String attachGroupId, String attachId);
	
	/**
	 * Two variants: this one takes the HttpSession explicitly, and the other takes no arguments.
	 */
	public String getFormInstanceId(HttpSession session) ;
	
	
	public String getFormInstanceId();
	
	/**
	 * 得到uuid .
	 */
	public String getUniqueId();
    
}
