package com.meltano.spi.api;

/**
 * The workflow engine's process service, looked up as the bboss SPI provider "workflowManager".
 */
public interface WorkflowManager {
	/**
	 * 表单实例是否有流程历史
	 * @param cc_form_instanceid - 表单实例id
	 */
	public boolean enableEformHistory(String cc_form_instanceid);
}
