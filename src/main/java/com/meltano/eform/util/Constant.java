package com.meltano.eform.util;

/**
 * 表单迁移 定义类。
 */
public class Constant{

	/**  认证管理 */
	public static final String ATTESTATION_MANAGER = "认证管理";
	/** 资源管理*/
	public static final String RESOURCE_MANAGER = "资源管理";
	/**  用户管理 */
	public static final String USE_MANAGER = "用户管理";
	/**  用户组管理*/
	public static final String USERS_MANAGER = "用户组管理";
	/**  机构管理*/
	public static final String ORG_MANAGER = "机构管理";
	/**  角色管理*/
	public static final String ROLE_MANAGER = "角色管理";	
	/**  岗位管理*/
	public static final String JOB_MANAGER="岗位管理";	
	/**  菜单管理*/
	public static final String MENU_MANAGER ="菜单管理";	
	/**  应用管理*/
	public static final String APPLY_MANAGER="应用管理";	
	/** portlet管理*/
	public static final String PORTLET_MANAGER="portlet管理";	
	/**  表单管理*/
	public static final String FORM_MANAGER="表单管理";
	/**  jawe管理*/
	public static final String JAWE_MANAGER="JaWE管理";	
	/**  流程管理*/
	public static final String WORKFLOW_MANAGER = "流程管理";	
	/**  报表管理*/
	public static final String REPORT_MANAGER = "报表管理";

	/** moudle id*/
	public static final String MOUDLE_ID="moudleId";
	
	/**  流程管理接口实现类*/
	public static final String WorkflowManagerIMPL="workflowManager";
	/**  流程运行接口实现类*/
	public static final String IWorkflowOperationIMPL="workflowOperation";
	/**  jawe管理接口实现类*/
	public static final String JaweManagerIMPL="jaweManager";
	
}
