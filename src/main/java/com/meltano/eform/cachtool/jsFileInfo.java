package com.meltano.eform.cachtool;

/* 描述js文件信息 */
class jsFileInfo {
	/**
	 * cachJsFileContent reads and writes these fields only while holding its lock.
	 */
	String strFileId = ""; //js文件id, 这是唯一认一个项
	String strFilePath = ""; //js文件路径
	String strContent = ""; //js文件内容
	String strChName = ""; //最后读取strContent内容时，采用的字符集名称
	long lastMofifyTime = 0; //文件最后一次修改的时间
	long lastReadopTime = 0; //程序最后一次读取文件的时间, 用于清理大内存
	boolean bRead = false; //是否从文件中读取过内容(判定strContent可能是本来就是空的字符，避免重复读取)
}
