/*
 * Callback receiving each output line with its stream type and process.
 */
package com.meltano.eform.cachtool;

/**
 * <P>Title:CustomProcStr</P>
 * <P>Description:自定义多线程处理数据</P>
 *
 */
public interface CustomProcStr {
	public void ProcStrLine(String strType, String strCmdOutLine, Process process);
}
