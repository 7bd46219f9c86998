/*
 * Carries the outcome of one data copy run together with failure details and plugin-reported
 * context. Instances start from the static factories, which set the result and, for failed and
 * stopped runs, the retry flag. Further fields are added through setters that return this, so the
 * calls chain. SavepointCorruptionHandlingService reads the result, the retry flag and the plugin
 * reason to decide whether to clear stored state.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.utils.Utils;

public class RunDataCopyResponse {

	private JobObjectRunStrategy.ACTION_RESULT result;
	private String reason;
	private Throwable cause;
	private boolean retry;
	private ExtendedCallResult.REASON pluginReason;
	private Long durationMs;
	private JobStateInfo lastPluginJobState;
	private NotificationService.ID pluginEventId;
	private NotificationService.JOB_ROLE pluginEventRole;

	private boolean migrationTargetTransporterConnectionFailure;


	/**
	 * The factories leave retry false and every other field null unless a setter is chained, for
	 * example failed(true).setPluginReason(reason).
	 */
	public static RunDataCopyResponse succeeded() {
		return new RunDataCopyResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.OK);
	}


	public static RunDataCopyResponse skipped() {
		return new RunDataCopyResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED);
	}


	public static RunDataCopyResponse failed(boolean retry) {
		return new RunDataCopyResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setRetry(retry);
	}


	public static RunDataCopyResponse stopped(boolean retry) {
		return new RunDataCopyResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.STOPPED).setRetry(retry);
	}


	/**
	 * Compares enum constants by identity; passing null yields false because of the null guard.
	 */
	public boolean hasPluginReason(ExtendedCallResult.REASON reason) {
		return pluginReason != null && pluginReason == reason;
	}


	public RunDataCopyResponse setPluginReason(ExtendedCallResult.REASON pluginReason) {
		this.pluginReason = pluginReason;
		return this;
	}


	public ExtendedCallResult.REASON getPluginReason() {
		return pluginReason;
	}


	public Long getDurationMs() {
		return durationMs;
	}


	public RunDataCopyResponse setDurationMs(Long durationMs) {
		this.durationMs = durationMs;
		return this;
	}


	public JobObjectRunStrategy.ACTION_RESULT getResult() {
		return result;
	}


	public String getReason() {
		return reason;
	}


	public Throwable getCause() {
		return cause;
	}


	public RunDataCopyResponse setResult(JobObjectRunStrategy.ACTION_RESULT result) {
		this.result = result;
		return this;
	}


	/**
	 * Also clears any cause set earlier, so switching from a Throwable reason to a text reason
	 * drops the stale exception.
	 */
	public RunDataCopyResponse setReason(String reason) {
		this.reason = reason;
		this.cause = null;
		return this;
	}


	/**
	 * Derives the text from Utils.getDescription and keeps the throwable, so getReason and
	 * getCause describe the same failure.
	 */
	public RunDataCopyResponse setReason(Throwable t) {
		this.reason = Utils.getDescription(t);
		this.cause = t;
		return this;
	}


	public JobStateInfo getLastPluginJobState() {
		return lastPluginJobState;
	}


	public RunDataCopyResponse setLastPluginJobState(JobStateInfo lastPluginJobState) {
		this.lastPluginJobState = lastPluginJobState;
		return this;
	}


	/**
	 * Defaults to false. The savepoint handling service acts on a plugin reason only when this is
	 * true.
	 */
	public boolean getRetry() {
		return retry;
	}


	public RunDataCopyResponse setRetry(boolean retry) {
		this.retry = retry;
		return this;
	}


	public NotificationService.ID getPluginEventId() {
		return pluginEventId;
	}


	public RunDataCopyResponse setPluginEventId(NotificationService.ID pluginEventId) {
		this.pluginEventId = pluginEventId;
		return this;
	}


	public NotificationService.JOB_ROLE getPluginEventRole() {
		return pluginEventRole;
	}


	public RunDataCopyResponse setPluginEventRole(NotificationService.JOB_ROLE pluginEventRole) {
		this.pluginEventRole = pluginEventRole;
		return this;
	}


	public boolean isMigrationTargetTransporterConnectionFailure() {
		return migrationTargetTransporterConnectionFailure;
	}


	public RunDataCopyResponse setMigrationTargetTransporterConnectionFailure(boolean migrationTargetTransporterConnectionFailure) {
		this.migrationTargetTransporterConnectionFailure = migrationTargetTransporterConnectionFailure;
		return this;
	}


	/**
	 * True only for INCOMPLETE_BACKUP_WITH_FULL; calling equals on the constant means a null
	 * plugin reason simply gives false.
	 */
	public boolean isFailedByIncompleteSavepoint() {
		return ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL.equals(getPluginReason());
	}
}
