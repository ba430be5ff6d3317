/*
 * Stand-in for the platform's job (post) entity (com.meltano.sysmgrcore.entity.Job): a td_sm_job row.
 */
package com.meltano.sysmgrcore.entity;

public class Job {

	private String jobId;

	private String jobName;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
}
