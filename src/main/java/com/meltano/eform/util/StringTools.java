/*
 * Static string helpers that take delimiters and search text literally, never as regular
 * expressions, and answer null input with an empty array, the input itself or "" rather than an
 * exception.
 */
package com.meltano.eform.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;

/** 字符串工具：按字面分隔、替换，XML转义，Base64编码 */
public class StringTools
{
	/**
	 * 按字面分隔符拆分，保留空项（含末尾的空项）："a;b;" 得到 3 项；null 得到空数组
	 */
	public static String[] split(String src, String delim)
	{
		if (src == null)
		{
			return new String[0];
		}
		// An empty delimiter would be found at the same position forever, so the whole string
		// comes back as one item.
		if (delim == null || delim.length() == 0)
		{
			return new String[] { src };
		}
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = src.indexOf(delim, start)) >= 0)
		{
			list.add(src.substring(start, pos));
			// The search resumes after the whole delimiter, so matches never overlap: "a;;b" split
			// on ";;" gives "a" and "b", and "" gives one empty item.
			start = pos + delim.length();
		}
		list.add(src.substring(start));
		return list.toArray(new String[list.size()]);
	}

	/** 按字面全部替换 */
	public static String replace(String src, String from, String to)
	{
		if (src == null || from == null || from.length() == 0)
		{
			return src;
		}
		// A null replacement deletes every occurrence.
		return src.replace(from, to == null ? "" : to);
	}

	/** XML转义：& < > " ' */
	public static String repXml(String src)
	{
		if (src == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer(src.length() + 16);
		for (int i = 0; i < src.length(); i++)
		{
			char c = src.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** UTF-8 文本的Base64编码，结果用作文件名：URL安全字母表（无 / 和 +），不补 = */
	public static String encodeBase64(String src)
	{
		if (src == null)
		{
			return "";
		}
		try
		{
			// Characters "-" and "_" replace "+" and "/", and a 1-byte input gives 2 characters
			// instead of 4 with padding.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(src.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// Java always provides UTF-8, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
