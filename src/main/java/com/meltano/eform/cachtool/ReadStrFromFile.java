/*
 * Reads a whole text file into one string. The path and File overloads, with or without a charset,
 * all delegate to ReadTextFileCont(File, String).
 */
package com.meltano.eform.cachtool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * <P>Title:ReadStrFromFile</P>
 * <P>Description:从文件读字符串</P>
 *
 */
public class ReadStrFromFile {
	/**
	 * 读取文本文件内容
	 * @param strFilePath
	 * @return
	 */
	public static String ReadTextFileCont(String strFilePath)
	{
		return ReadTextFileCont(strFilePath, null);
	}
	
	/**
	 * 按指定编码读取文本文件内容
	 * @param strFilePath
	 * @param chName
	 * @return
	 */
	public static String ReadTextFileCont(String strFilePath, String chName)
	{
		File fw = new File(strFilePath);
		return ReadTextFileCont(fw, chName);
	}

	/**
	 * 读取文本文件内容
	 * @param fw
	 * @return
	 */
	public static String ReadTextFileCont(File fw)
	{
		return ReadTextFileCont(fw, null);
	}
	
	/**
	 * 按指定编码读取文本文件内容
	 * @param fw
	 * @param chName
	 * @return
	 */
	public static String ReadTextFileCont(File fw, String chName)
	{
		// A missing path or a directory yields an empty string instead of an error.
		if( !fw.exists() || !fw.isFile() ) return "";
		
		//读出磁盘文件内容
		StringBuffer strBuffer = new StringBuffer();
		BufferedReader br = null;
		try
		{
			// A null or empty charset falls back to FileReader, which uses the platform default
			// encoding.
			if( chName != null && chName.length() > 0)
			{
				FileInputStream fis = new FileInputStream(fw);
				InputStreamReader isr = new InputStreamReader(fis, chName);
				br = new BufferedReader(isr);
			}
			else
			{
				FileReader fr = new FileReader(fw); 
				br = new BufferedReader(fr);
			}
			
			final int iBufferSize = 1024;
			char[] cbuf = new char[iBufferSize];
			int iReadCount = 0;
			do
			{
				// Reads 1024 chars at a time until read returns -1 at end of file.
				iReadCount = br.read(cbuf);
				// 读到文件末尾时返回-1
				if( iReadCount > 0 ) strBuffer.append(cbuf,0,iReadCount);
			}while(iReadCount > 0);
		}
		catch(Exception e)
		{
			System.err.println("ReadTextFileCont Failure!");
			// Any failure drops the partial content, so callers get an empty string, the same as
			// for a missing file.
			strBuffer.setLength(0);
		}
		finally
		{
			try{
				// Close errors are ignored so they cannot replace content already read.
				if( br != null ) br.close();
			}catch(Exception e){
				
			}
		}
		
		return strBuffer.toString();
	}
}
