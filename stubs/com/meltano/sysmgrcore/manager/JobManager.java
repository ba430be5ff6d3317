/*
 * Stand-in for the platform's job (post) service (com.meltano.sysmgrcore.manager.JobManager):
 * runs the given query on td_sm_job and reads job_id and job_name.
 */
package com.meltano.sysmgrcore.manager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.frameworkset.common.poolman.DBUtil;
import com.meltano.sysmgrcore.entity.Job;

public class JobManager {

	public List getJobList(String sql) throws SQLException {
		DBUtil db = new DBUtil();
		db.executeSelect(sql);
		List jobs = new ArrayList();
		for (int i = 0; i < db.size(); i++) {
			Job job = new Job();
			job.setJobId(db.getString(i, "job_id"));
			job.setJobName(db.getString(i, "job_name"));
			jobs.add(job);
		}
		return jobs;
	}
}
