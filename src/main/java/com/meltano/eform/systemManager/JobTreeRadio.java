/*
 * Lists jobs one level deep under the root in JOB_NUMBER order, like JobTree, differing only in
 * which addNode slot receives the "id,name" value. hasSon and setSon both switch with setAppDBName
 * and restore the name in a finally block.
 */
package com.meltano.eform.systemManager;

import com.meltano.eform.util.TmpChangeDSUtil;
import com.meltano.sysmgrcore.entity.Job;
import com.meltano.sysmgrcore.manager.JobManager;
import com.meltano.sysmgrcore.manager.SecurityDatabase;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JobTreeRadio extends COMTree
{

	public boolean hasSon(ITreeNode father)
	{
		
		TmpChangeDSUtil tmpChangeDSUtil = new TmpChangeDSUtil();
        tmpChangeDSUtil.setAppDBName();
		try
		{
			// Only the root has children; every other node is a leaf, and the finally block still
			// restores the database name after the early return.
			if (father.isRoot())
			{
				return true;
			}
		} catch (Exception e)
		{
			return false;
		}
		finally
        {
			tmpChangeDSUtil.resetCurrentDbName();
        }
		return false;
	}

	public boolean setSon(ITreeNode father, int curLevel)
	{
		
		TmpChangeDSUtil tmpChangeDSUtil = new TmpChangeDSUtil();
        tmpChangeDSUtil.setAppDBName();
		JobManager jobManager;
		List joblist;
		try
		{
			jobManager = SecurityDatabase.getJobManager();
			joblist = jobManager.getJobList("select * from td_sm_Job j order by j.JOB_NUMBER asc");
			if (joblist != null)
			{
				for (Iterator iterator = joblist.iterator(); iterator.hasNext();)
				{
					Job job = (Job) iterator.next();
					
					// Skips the job whose id is "1", as JobTree does.
					if(job.getJobId().equals("1")){
						continue;
					}
					
					Map map = new HashMap();
					
					map.put("jobId", job.getJobId());
					addNode(father, job.getJobId(), job.getJobName(), "job", true, curLevel, null, 
							job.getJobId() + "," + job.getJobName(), null, map);
					
				}
				return true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
        {
			tmpChangeDSUtil.resetCurrentDbName();
        }
		
		return true;
	}
}
