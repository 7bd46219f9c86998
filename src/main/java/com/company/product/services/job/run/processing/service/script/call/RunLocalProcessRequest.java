package com.company.product.services.job.run.processing.service.script.call;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

/**
 * Runs a command line on this server before or after a job. With async set, the job goes on
 * without waiting for the process to end.
 */
public class RunLocalProcessRequest extends AsyncSupportedRequest {
	private String commandLine;
	private Job job;
	private AccountInfo accountInfo;
	private boolean failOnError;
	private boolean isPreJob;

	public String getCommandLine() {
		return commandLine;
	}

	public RunLocalProcessRequest setCommandLine(String commandLine) {
		this.commandLine = commandLine;
		return this;
	}

	public Job getJob() {
		return job;
	}

	public RunLocalProcessRequest setJob(Job job) {
		this.job = job;
		return this;
	}

	/**
	 * The account the process runs for.
	 */
	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public RunLocalProcessRequest setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
		return this;
	}

	/**
	 * True when a failing process fails the job; otherwise the failure is only reported.
	 */
	public boolean getFailOnError() {
		return failOnError;
	}

	public RunLocalProcessRequest setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
		return this;
	}

	/**
	 * True for the process run before the job, false for the one run after it.
	 */
	public boolean getIsPreJob() {
		return isPreJob;
	}

	public RunLocalProcessRequest setIsPreJob(boolean isPreJob) {
		this.isPreJob = isPreJob;
		return this;
	}
}
