/*
 * Per-file scan record: ID, modification seconds, size and absolute path.
 */
package com.meltano.eform.cachtool;

/**
 * <P>Title:JsFileTime</P>
 * <P>Description:JS文件时间信息</P>
 *
 */
class JsFileTime {
	String strFileId = null;
	long lastMofifyTime = 0;
	long length = 0;
	String strFileName = null;
}
