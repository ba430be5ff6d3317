/*
 * Switches the current thread's name to "_creatorepp_" plus the platform or application database
 * name from EgpManager, and later puts the old name back. The old name is captured when the object
 * is built, so create it before switching and call resetCurrentDbName on that same instance.
 */
package com.meltano.eform.util;

import com.meltano.epp.util.EgpManager;

import org.apache.log4j.Logger;

public class TmpChangeDSUtil
{
	
	private static final Logger logger = Logger.getLogger(TmpChangeDSUtil.class
			.getName());
	
	private String currentDbName = Thread.currentThread().getName();

	public TmpChangeDSUtil()
	{
	}

	public void setEgpDBName()
	{
		try
		{
			logger.info("-------------------更改为平台数据源-------------------");
			Thread.currentThread().setName(
					"_creatorepp_" + EgpManager.getEgpDBName());
		}
		catch (Exception ex)
		{
			logger.info("出现异常:" + ex.getMessage());
		}
	}

	public void setAppDBName()
	{
		try
		{
			logger.info("-------------------更改为应用数据源-------------------");
			Thread.currentThread().setName(
					"_creatorepp_" + EgpManager.getAppDBName());
		}
		catch (Exception ex)
		{
			logger.info("出现异常:" + ex.getMessage());
		}
	}

	public void resetCurrentDbName()
	{
		try
		{
			Thread.currentThread().setName(this.currentDbName);
		}
		catch (Exception ex)
		{
			logger.info("出现异常:" + ex.getMessage());
		}
	}
}
