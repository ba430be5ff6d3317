/*
 * Builds a flat, one-level tree of jobs: only the root reports children, and setSon adds one node
 * per job read from td_sm_Job in JOB_NUMBER order. Both methods bracket their work between
 * setAppDBName and resetCurrentDbName.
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

public class JobTree extends COMTree
{

	public boolean hasSon(ITreeNode father)
	{
		
		TmpChangeDSUtil tmpChangeDSUtil = new TmpChangeDSUtil();
        tmpChangeDSUtil.setAppDBName();
        // Only the root has children, so job nodes are leaves; the reset is repeated on both
        // branches because there is no finally block.
        if(father.isRoot())
        {
        	tmpChangeDSUtil.resetCurrentDbName();
        	return true;
        }
        tmpChangeDSUtil.resetCurrentDbName();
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
					// The job with id "1" is never shown.
					if(job.getJobId().equals("1")){
						continue;
					}
					Map map = new HashMap();
					
					map.put("jobId", job.getJobId());
					// The "id,name" string goes in the last value slot before the map;
					// JobTreeRadio places it one slot earlier.
					addNode(father, job.getJobId(), job.getJobName(), "job", true, curLevel, null , null , job.getJobId() + "," + job.getJobName(), map);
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
