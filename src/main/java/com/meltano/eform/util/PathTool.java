/*
 * Turns request-supplied paths into absolute paths under the web application's root directory. The
 * input is unescaped, joined to the root with exactly one separator, and checked by requireInBase.
 * ToPhyPath first drops everything up to the first / or \ found from index 1, while ToPhyPathSub
 * keeps the whole path. A null path gives "", and a path resolving outside the root throws
 * IllegalArgumentException.
 */
package com.meltano.eform.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/** 构造绝对路径的工具类 */
public final class PathTool
{
	// 将传入的相对路径转换成绝对路径用于保存或查找文件
	// 参数Request可取得当前Web服务的根目录
	// 参数sourPath如 /upload/2011-01-11/a.jpg或相对的盘符路径name=name;path=/upload/2011-01-11/a.jpg;absolutepath=D:upload/2011-01-11/a.jpg
	public static String ToPhyPath(HttpServletRequest Request, String sourPath)
	{
		if(sourPath==null){
			return "";
		}
		String webRoot = Request.getSession().getServletContext().getRealPath("/");
		// 防止出现两个/的情况
		
		String separator = "/";
		// Drops the added separator when the real path already ends with one.
		if (webRoot.endsWith("\\") || webRoot.endsWith("/"))
		{
			separator = "";
		}
		
		sourPath = Escape.unescape(sourPath);
		
		/* 取第二个字符起最先出现的路径分隔符，去掉它及其前面的部分 */
		int pos = -1;

		// The search starts at index 1 so a leading separator is not the cut point:
		// "/upload/a.jpg" keeps "a.jpg", and with no separator pos stays -1 and nothing is cut.
		int pos1 = sourPath.indexOf("/",1);
		int pos2 = sourPath.indexOf("\\",1);
		if(pos1==-1&&pos2!=-1) {
			pos = pos2;
		}
		if(pos1!=-1&&pos2==-1) {
			pos = pos1;
		}
		if(pos1!=-1&&pos2!=-1) {
			pos = Math.min(pos1, pos2);
		}
		
		sourPath = sourPath.substring(pos+1,sourPath.length());
				
		return requireInBase(webRoot, webRoot + separator + sourPath);
	}
	
	/**
	 * 确认拼接后的路径位于根目录之内
	 * @param base 根目录
	 * @param path 拼接后的路径
	 * @return 拼接后的路径
	 */
	public static String requireInBase(String base, String path)
	{
		try {
			// Canonical paths resolve ".." and links, so root/../x fails the check even though its
			// text starts with the root.
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as /app2 from passing as inside the root
			// /app.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
				throw new IllegalArgumentException("路径超出根目录: " + path);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		// The joined path is returned as given, not in its canonical form.
		return path;
	}
	
	
	
	/**
	 * 将相对于Web根目录的路径转换成绝对路径
	 * @param Request
	 * @param sourPath
	 * @return
	 */
	public static String ToPhyPathSub(HttpServletRequest Request, String sourPath)
	{
		if(sourPath==null){
			return "";
		}
		String webRoot = Request.getSession().getServletContext().getRealPath("/");
		String separator = "/";
		if (webRoot.endsWith("\\") || webRoot.endsWith("/"))
		{
			separator = "";
		}
		return requireInBase(webRoot, webRoot + separator + Escape.unescape(sourPath));
	}
	
}
