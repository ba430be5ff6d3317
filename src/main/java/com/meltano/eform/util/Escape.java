/*
 * Decodes escape()-style text in one left-to-right pass into a StringBuffer.
 */
package com.meltano.eform.util;

/** JavaScript escape() 编码的解码 */
public class Escape
{
	/**
	 * 与 JavaScript 的 unescape() 相同：%XX 和 %uXXXX 还原为字符，其余原样保留；null 返回 null
	 */
	public static String unescape(String src)
	{
		if (src == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(src.length());
		int i = 0;
		int len = src.length();
		while (i < len)
		{
			char c = src.charAt(i);
			if (c == '%')
			{
				// The %uXXXX form is tried first and needs all six characters, hence i + 5 < len;
				// "%u0041" becomes the char with code 0x41.
				if (i + 5 < len && src.charAt(i + 1) == 'u' && isHex(src, i + 2, 4))
				{
					sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				// A lone or malformed % such as "%zz", or "%4" at the end, fails both tests and is
				// copied as is.
				if (i + 2 < len && isHex(src, i + 1, 2))
				{
					sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int count)
	{
		for (int i = from; i < from + count; i++)
		{
			if (Character.digit(s.charAt(i), 16) < 0)
			{
				return false;
			}
		}
		return true;
	}
}
