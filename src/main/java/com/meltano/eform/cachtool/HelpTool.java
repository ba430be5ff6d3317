/*
 * Static helpers: a literal split through StringTools.split and a lenient long parse.
 */
package com.meltano.eform.cachtool;

import com.meltano.eform.util.StringTools;

/** 版本信息处理用的小工具 */
public class HelpTool
{
	/** 按字面分隔符拆分，"" 得到一个空项 */
	public static Object[] strSplit(String src, String delim)
	{
		return StringTools.split(src, delim);
	}

	/** 取长整数值，无法转换时返回缺省值 */
	public static long getLongValue(String src, int defaultValue)
	{
		try
		{
			// Null or non-numeric input lands in the catch and yields the default.
			return Long.parseLong(src.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
}
