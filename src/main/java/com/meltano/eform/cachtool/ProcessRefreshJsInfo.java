/*
 * Background thread that checks the hour once a second and calls
 * cachJsFileContent.RefreshJsFileInfo once during each 1 o'clock and 12 o'clock hour, until end
 * stops it.
 */
package com.meltano.eform.cachtool;

import java.util.Calendar;

/**
 * <P>Title:ProcessRefreshJsInfo</P>
 * <P>Description:定时刷新磁盘JS文件ID到服务器缓存中</P>
 *
 */
public class ProcessRefreshJsInfo extends Thread 
{
	private final int[] jsRefreshTime = {1,12};//刷新时间为一天中的1点和12点
	/**
	 * Starts true, so a thread started during a refresh hour waits for the next one. The flag is
	 * cleared in other hours and set when a refresh runs, which gives one refresh per window.
	 */
	private boolean __bThisTimeRuned = true;
	private boolean __bThreadRunning = false;
	
	@Override
	public void run()
	{
		if(__bThreadRunning) return;
		__bThreadRunning = true;
		while(__bThreadRunning)
		{
			//判断是否是指定时间
			Calendar calen = Calendar.getInstance();
			int iThisHour = calen.get(Calendar.HOUR_OF_DAY);
			boolean bThisTimeRun = false;
			for(int i = 0; i < jsRefreshTime.length; i++)
			{
				if( iThisHour == jsRefreshTime[i] ){ bThisTimeRun = true; break; }
			}
			
			try{
				if( bThisTimeRun )
				{
					if( !__bThisTimeRuned )
					{
						__bThisTimeRuned = true;
						cachJsFileContent.RefreshJsFileInfo();
					}
					else
					{
						bThisTimeRun = false;
					}
				}
				else
				{
					__bThisTimeRuned = false;
				}
				
				//休息1秒
				Thread.sleep(1000);
			}catch(Exception e){
				System.err.println("ProcessRefreshJsInfo.run: " + e.getMessage()); 
			}
		}
	}
	
	public void end()
	{
		try{
			if(__bThreadRunning) __bThreadRunning = false;
			// Waits for the loop to see the cleared flag, which can take up to one sleep.
			join();
		}catch(Exception e){
			System.out.println("ProcessRefreshJsInfo.end:" + e.getMessage());
		}
	}
}
