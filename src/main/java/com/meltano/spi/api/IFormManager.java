package com.meltano.spi.api;

import com.meltano.eform.formmanage.vo.Eform;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.frameworkset.common.tag.pager.ListInfo;
import com.lutris.appserver.server.sql.DBConnection;

import java.util.List;

/**
 * Form management per application. It returns com.meltano.eform.formmanage.vo.Eform, which is
 * a different class from com.meltano.spi.bean.Eform.
 */
public interface IFormManager {
	/**
	 *根据app_id获取该系统下的所有电子表单信息
	 */
	public List getEformList(String appId) throws ManagerException;
	/**
	 * 获取eform表单中的控件
	 */
	public List queryFormCtrls(String djid, String eformid);
	/**
	 * 获取eform表单中的控件
	 */
	public List queryFormCtrls(DBConnection conn,String djid, String eformid);
	/**
	 * 获取当前系统的所有表样，分页显示。
	 */
	public ListInfo getEformList(String appId,long offset,int rownum) throws ManagerException;
	
	/**
	 *根据eform_id获取元素的所有信息
	 */
	public Eform getEformMessage(String eformId);
	/**
	 *根据eform_id获取元素的所有信息包括文档相关信息
	 */
	public Eform getAllEformMessage(String eformId);
	
	/**
	 *根据应用id和表样状态获取表样
	 */
	public ListInfo getEformListByStatus(String appId, String status,long offset,int rownum) throws ManagerException;
	
	/**
	 * 获取模板类表单（分页）
	 */
	public ListInfo getEformTemplateByClassId(String typeId, long offset,int rownum) throws ManagerException;
	
	/**
	 * 获取某系统下跟模板关联的表样
	 */
	public ListInfo getEformTemplateFromApp(String templateId, String eformId,String appId, long offset,int rownum) throws ManagerException;
	
	/**
	 * 获取某模板对应系统中的全部表样(分页)
	 */
	public ListInfo getEformTemplateFromAppNew(String clsType,String templateId, String eformId,String state, long offset,int rownum) throws ManagerException;

	/**
	 * 获取公文类型名称相关
	 *
	 */
	public String getTypeName(String eformId) ;
	
	/**
	 * 获取表样是否记录日志
	 */
	public int getIslog(String eformId) ;
	
	/**
	 * 根据state来分页显示
	 */
	public ListInfo getEformList(String appId,String templateId,String state,long pageNum,int rownum) throws ManagerException;

	/**
	 * 获取当前系统下使用指定模板（表单）的表样
	 */
	public ListInfo getEformListFromApp(String appId, String djid,String state,long pageNum,int rownum) throws ManagerException;
	/**
	 * 获取当前系统下使用指定模板（表单）的表样
	 */
	public ListInfo getEformListFromAppNew(String clsType,String templateId, String djid,String eformId,long pageNum,int rownum) throws ManagerException;
	
	/**
	 * 根据应用id清空应用下的表样数据
	 */
	public String clearAppForms(String appId,String forms,String appName) throws ManagerException;
	
	/**
	 * 根据djid获取表样id
	 */
	public List<String> getIdsFromFormByDJID(String forms);


}
