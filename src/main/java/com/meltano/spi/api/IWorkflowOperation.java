package com.meltano.spi.api;

import java.util.HashMap;

/**
 * One workflow step of a form, looked up as the bboss SPI provider "workflowOperation". RunForm hands
 * it the form's SQL (deleteSql "@"-joined, eformSaveSql, storeProc_arr) and the step's parameters.
 */
public interface IWorkflowOperation {
	public String service(HashMap<String, Object> paramValues) throws Exception;
}
