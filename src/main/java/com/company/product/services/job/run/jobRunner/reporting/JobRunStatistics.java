/*
 * Tracks the progress of one job run: each registered step's state, the step counts per state, the
 * used transporter ids, failed and stopped actions, and data-copy throughput. registerSteps must
 * run first, because the report methods look steps up in the map it builds. Per-step copy reports
 * arrive through reportJobObjectDataCopy, and reportNextLiveJobDataCopy turns them into job-wide
 * live reports covering 15-second ranges. When every step is finished or skipped, a last live
 * report and a final summary report are built. Almost all state is guarded by one lock; the byte
 * totals are volatile and the bottleneck map is a concurrent map.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.company.product.services.job.executionStep.model.JobExecutionStep.STATE;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class JobRunStatistics {
	/**
	 * Kinds of change recorded per step by reportChangeApplied and counted across steps by
	 * getAppliedChanges.
	 */
	public enum JOB_CHANGE_TYPE {
		DIFF_TRACKING, SAVEPOINT_RETENTION, ICT_DEPENDENT_JOB_UPDATE
	}

	/**
	 * Guards all mutable state except the volatile totals and liveBottleneckByStep. Private
	 * helpers such as calculateFinalJobDataCopyReport run under it and take it again through
	 * getters, which works because synchronized is reentrant.
	 */
	private final Object LOCK = new Object();

	private final Alerter alerter;

	private final DateTime jobStarted;
	private int plannedJobObjectCount;

	/**
	 * Starts as an immutable empty map and is replaced by registerSteps, so lookups by step id
	 * need registration first.
	 */
	private Map<Long, StepRuntimeInfo> stepRuntimeInfoMap;
	/**
	 * Number of steps currently in each state; every state is given a count in the constructor, so
	 * increments never start from null.
	 */
	private final Map<STATE, Integer> stepStates;

	private final List<JobDataCopyReport> jobLiveDataCopyReports;
	private JobDataCopyReport finalJobDataCopyReport;
	private DateTime dataCopyStartTime;
	private DateTime dataCopyEndTime;
	private long accumulatedDataCopyDuration; // Durations of live reports dropped
												// from the list.

	private final List<String> failedJobActions;
	private final List<String> stoppedJobActions;
	private boolean mainRunWasStopped;

	/**
	 * Cumulative byte totals, overwritten by each live report and by the final report, so
	 * lock-free readers see the latest computed values.
	 */
	private volatile long totalDataCopied;
	private volatile long totalDataCopiedUncompressed;

	/**
	 * Counts steps whose copy is finished or skipped; when it equals the number of registered
	 * steps, the job-level copy is done.
	 */
	private volatile long dataCopyFinishedCount;

	private final Set<Long> usedSourceTransporters; // Id's.
	private final Set<Long> usedTargetTransporters; // Id's.

	/**
	 * Latest bottleneck stats per execution step, written without LOCK; a null report removes the
	 * step.
	 */
	private final ConcurrentMap<Long, BottleneckStageStats> liveBottleneckByStep = new ConcurrentHashMap<>();

	// constructors
	public JobRunStatistics(DateTime jobStarted, Alerter alerter) {
		this.jobStarted = jobStarted;
		this.alerter = alerter;

		stepStates = new HashMap<>(5);
		for (STATE state : STATE.values()) {
			stepStates.put(state, 0);
		}

		failedJobActions = new ArrayList<>(2);
		stoppedJobActions = new ArrayList<>(2);
		mainRunWasStopped = false;

		usedSourceTransporters = new HashSet<>(2);
		usedTargetTransporters = new HashSet<>(2);

		jobLiveDataCopyReports = new ArrayList<>(10);

		stepRuntimeInfoMap = Collections.emptyMap();
	}

	// public methods
	public void registerSteps(List<Long> stepIds, STATE initialState) {
		synchronized (LOCK) {
			plannedJobObjectCount = stepIds.size();
			stepRuntimeInfoMap = new HashMap<>(stepIds.size());
			dataCopyFinishedCount = 0;
			for (Long stepId : stepIds) {
				StepRuntimeInfo stepRuntimeInfo = new StepRuntimeInfo(initialState).setJobObjectDataCopyReports(new ArrayList<JobObjectDataCopyReport>())
						.setAppliedChanges(Collections.<JOB_CHANGE_TYPE, Boolean>emptyMap());
				stepRuntimeInfoMap.put(stepId, stepRuntimeInfo);
			}
			stepStates.put(initialState, plannedJobObjectCount);
		}
	}

	/**
	 * The step must be registered. Moving from one state to another moves one unit between their
	 * counts; if the state is unchanged, nothing else happens.
	 */
	public void reportJobObjectState(Long stepId, STATE state) {
		synchronized (LOCK) {
			StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
			STATE oldState = stepRuntimeInfo.getState();
			stepRuntimeInfo.setState(state);

			if (!oldState.equals(state)) {
				Integer value = stepStates.get(oldState);
				stepStates.put(oldState, --value);
				value = stepStates.get(state);
				stepStates.put(state, ++value);
				//
				if (state.equals(STATE.SKIPPED)) {
					// End of dataCopy for this jobObject.
					stepRuntimeInfo.setDataCopyEndTime(DatetimeUtils.getCurrentDatetime());
					skipStepDataCopy();
				} else if (state.equals(STATE.WAITING)) {
					resetFinishedDataCopyState(stepRuntimeInfo);
					// Copy state of this job starts fresh for the retry.
					stepRuntimeInfo.waitForRetrying();
				}
			}
		}
	}

	/**
	 * Can be called directly or from reportJobObjectState. When the count reaches the number of
	 * steps, it closes the copy phase. A last live report is made only if any copy data ever
	 * arrived; the final report is always built.
	 */
	public void skipStepDataCopy() {
		synchronized (LOCK) {
			++dataCopyFinishedCount;
			// No dataCopy stats relevant to skipped job.
			if (dataCopyFinishedCount == stepRuntimeInfoMap.size()) { // All job
																		// objects
																		// are
																		// done.
				dataCopyEndTime = DatetimeUtils.getCurrentDatetime();
				if (dataCopyStartTime != null) {
					doReportNextLiveJobDataCopy(true);
				}
				calculateFinalJobDataCopyReport();
			}
		}
	}

	public void reportJobActionFailure(String action) {
		synchronized (LOCK) {
			failedJobActions.add(action);
		}
	}

	public void reportJobActionStop(String action) {
		synchronized (LOCK) {
			stoppedJobActions.add(action);
		}
	}

	public void reportJobMainRunStopped() {
		synchronized (LOCK) {
			mainRunWasStopped = true;
		}
	}

	public void reportUsedTransporters(TransporterHost source, TransporterHost target) {
		synchronized (LOCK) {
			usedSourceTransporters.add(source.getId());
			usedTargetTransporters.add(target.getId());
		}
	}

	public void reportUsedTransporters(Long sourceTransporterId, Long targetTransporterId) {
		synchronized (LOCK) {
			usedSourceTransporters.add(sourceTransporterId);
			usedTargetTransporters.add(targetTransporterId);
		}
	}

	/**
	 * The identity check against EMPTY_MAP finds the shared immutable map set by registerSteps
	 * (Collections.emptyMap returns that instance). It is replaced by a mutable map before the
	 * first put, and repeated changes of one type keep a single entry.
	 */
	public void reportChangeApplied(Long stepId, JOB_CHANGE_TYPE type) {
		synchronized (LOCK) {
			StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
			if (stepRuntimeInfo.getAppliedChanges() == (Map<JOB_CHANGE_TYPE, Boolean>) Collections.EMPTY_MAP) {
				stepRuntimeInfo.setAppliedChanges(new HashMap<JOB_CHANGE_TYPE, Boolean>(2));
			}
			stepRuntimeInfo.getAppliedChanges().put(type, Boolean.TRUE);
		}
	}

	/**
	 * The first report of any kind fixes the job's copy start time. A finished report for a step
	 * already finished is ignored, so duplicates cannot push the count past the step total. A
	 * progress report reopens a finished step before it is stored.
	 */
	public void reportJobObjectDataCopy(Long stepId, JobObjectDataCopyReport report) {
		synchronized (LOCK) {
			if (dataCopyStartTime == null) {
				dataCopyStartTime = report.getReportTime();
			} // Do not reset by some Pausing or failure.
			StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
			if (report.isDataCopyFinished()) {
				if (stepRuntimeInfo.isDataCopyFinished()) {
					return;
				}
				stepRuntimeInfo.setDataCopyEndTime(report.getReportTime());
				++dataCopyFinishedCount;
				if (dataCopyFinishedCount == stepRuntimeInfoMap.size()) {
					dataCopyEndTime = report.getReportTime();
					doReportNextLiveJobDataCopy(true);
					calculateFinalJobDataCopyReport();
				}
			} else {
				resetFinishedDataCopyState(stepRuntimeInfo);
				stepRuntimeInfo.addJobObjectDataCopyReport(report);
			}
		}
	}

	public void reportAppliedBandwidthLimit(Long stepId, Long bandwidthLimit) {
		synchronized (LOCK) {
			StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
			stepRuntimeInfo.setBandwidthLimit(bandwidthLimit);
		}
	}

	/**
	 * Runs under LOCK from its callers. Duration is the sum of the in-progress live ranges, plus
	 * those already dropped from the list. The byte totals come from the newest live report, since
	 * each live report holds cumulative totals.
	 */
	private void calculateFinalJobDataCopyReport() {
		long totalDataCopied = 0, totalDataCopiedUncompressed = 0, dataCopyDuration = 0;

		List<JobDataCopyReport> jobLiveDataCopyReports = getJobLiveDataCopyReports();

		for (JobDataCopyReport jobLiveDataCopyReport : jobLiveDataCopyReports) {
			if (jobLiveDataCopyReport.isDataCopyInProgress()) {
				dataCopyDuration += jobLiveDataCopyReport.getDataCopyDuration();
			}
		}
		dataCopyDuration += accumulatedDataCopyDuration;

		if (jobLiveDataCopyReports.size() > 0) {
			JobDataCopyReport jobDataCopyReport = jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1);
			totalDataCopiedUncompressed = jobDataCopyReport.getTotalDataCopiedUncompressed();
			totalDataCopied = jobDataCopyReport.getTotalDataCopied();
		}

		// Bytes were copied but no in-progress range was recorded, so one 15-second report
		// interval is assumed to avoid reporting zero speed. For example, 30000 bytes then give
		// 2000 per second.
		if (totalDataCopiedUncompressed > 0 && dataCopyDuration == 0) {
			dataCopyDuration = 15;
		}

		long averageSpeed = (dataCopyDuration == 0) ? 0 : (totalDataCopiedUncompressed / dataCopyDuration);

		this.totalDataCopied = totalDataCopied;
		this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;

		// Stamped with the job start time and marked not in progress; the speed is total
		// uncompressed bytes divided by seconds, e.g. 3000000 bytes over 60 s gives 50000.
		finalJobDataCopyReport = new JobDataCopyReport(jobStarted, false, totalDataCopied, totalDataCopiedUncompressed,
				averageSpeed, dataCopyDuration);
	}

	/**
	 * Does nothing before the first copy report or after the copy phase has ended, so live reports
	 * only cover the active phase.
	 */
	public void reportNextLiveJobDataCopy() {
		synchronized (LOCK) {
			if (dataCopyStartTime == null || dataCopyEndTime != null) {
				return;
			}
			doReportNextLiveJobDataCopy(false);
		}
	}

	/**
	 * Each range starts where the previous live report ended, or at the copy start time for the
	 * first one. Regular ranges are a fixed 15 s long whatever the clock says; the last range ends
	 * now.
	 */
	private void doReportNextLiveJobDataCopy(boolean isLast) {
		JobDataCopyReport jobDataCopyReport;
		JobDataCopyReport lastJobDataCopyReport = (!jobLiveDataCopyReports.isEmpty())
				? jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1) : null;

		DateTime reportRangeStartTime = (lastJobDataCopyReport != null) ? lastJobDataCopyReport.getReportTime()
				: dataCopyStartTime;
		DateTime reportRangeEndTime = isLast ? DatetimeUtils.getCurrentDatetime()
				: reportRangeStartTime.plus(15000L);

		// Regular ranges can run ahead of the clock, e.g. start 10:00:30 but now 10:00:20. The
		// start is then moved back 15 s, to 10:00:15, so the last range is not negative.
		if (isLast && reportRangeEndTime.isBefore(reportRangeStartTime)) {
			reportRangeStartTime = reportRangeStartTime.minus(15000L);
		}

		jobDataCopyReport = calculateLiveJobDataCopyReport(reportRangeStartTime, reportRangeEndTime,
				lastJobDataCopyReport, isLast);
		//
		jobLiveDataCopyReports.add(jobDataCopyReport);

		// The list is capped at 10000 entries by dropping the oldest. Its in-progress duration is
		// kept in accumulatedDataCopyDuration, so the final duration stays complete.
		if (jobLiveDataCopyReports.size() > 10000) {
			if (jobLiveDataCopyReports.get(0).isDataCopyInProgress()) {
				accumulatedDataCopyDuration += jobLiveDataCopyReports.get(0).getDataCopyDuration();
			}
			jobLiveDataCopyReports.remove(0);
		}
	}

	private JobDataCopyReport calculateLiveJobDataCopyReport(DateTime reportRangeStartTime,
			DateTime reportRangeEndTime, JobDataCopyReport lastJobDataCopyReport, boolean isLast) {
		List<JobObjectDataCopyReport> aggregatedJobObjectDataCopyReport = new ArrayList<>();
		boolean dataCopyInProgress = false;

		// For each step, takes its newest report dated before the range end, or simply its newest
		// report for the last range. Steps with no such report add nothing.
		for (StepRuntimeInfo sri : stepRuntimeInfoMap.values()) {
			List<JobObjectDataCopyReport> sriJobObjectDataCopyReports = sri.getJobObjectDataCopyReports();

			if (sriJobObjectDataCopyReports.isEmpty()) {
				continue;
			}
			if (sri.isDataCopyInProgress()) {
				dataCopyInProgress = true;
			}

			for (int i = sriJobObjectDataCopyReports.size() - 1; i >= 0; --i) {
				JobObjectDataCopyReport sriJobObjectDataCopyReport = sriJobObjectDataCopyReports.get(i);
				DateTime reportTime = sriJobObjectDataCopyReport.getReportTime();

				if (reportTime.isBefore(reportRangeEndTime) || isLast) {
					aggregatedJobObjectDataCopyReport.add(sriJobObjectDataCopyReport);
					break;
				}
			}
		}

		long lastTotalDataCopiedUncompressed = (lastJobDataCopyReport == null) ? 0
				: lastJobDataCopyReport.getTotalDataCopiedUncompressed();
		long totalDataCopied = 0, totalDataCopiedUncompressed = 0;

		for (JobObjectDataCopyReport joReport : aggregatedJobObjectDataCopyReport) {
			totalDataCopied += joReport.getTotalDataCopied();
			totalDataCopiedUncompressed += joReport.getTotalDataCopiedUncompressed();
		}
		// Whole seconds between the range ends, so sub-second ranges give 0.
		long dataCopyDuration = Seconds.secondsBetween(reportRangeStartTime, reportRangeEndTime).getSeconds();
		if (dataCopyDuration == 0) {
			if (totalDataCopiedUncompressed > lastTotalDataCopiedUncompressed) {
				dataCopyDuration = 1; // Data moved within the same second still gets a speed.
			}
		}
		// Speed is the growth since the previous live report per second. For example, 1000000
		// rising to 4000000 bytes over 15 s gives 200000 bytes per second.
		long averageSpeed = (dataCopyDuration == 0) ? 0
				: ((totalDataCopiedUncompressed - lastTotalDataCopiedUncompressed) / dataCopyDuration);

		this.totalDataCopied = totalDataCopied;
		this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;

		// Logs the in-progress flag, speed, current totals, previous uncompressed total and range
		// end before the report is returned and stored.
		alerter.l7info("services.jobrunner.job.run.live.report", new Object[] { dataCopyInProgress,
				RenderingUtils.prettySpeedToBiPSFromBytePS(null, averageSpeed), RenderingUtils.prettyBytes(totalDataCopied),
				RenderingUtils.prettyBytes(totalDataCopiedUncompressed), RenderingUtils.prettyBytes(lastTotalDataCopiedUncompressed),
				reportRangeEndTime });
		return new JobDataCopyReport(reportRangeEndTime, dataCopyInProgress, totalDataCopied,
				totalDataCopiedUncompressed, averageSpeed, dataCopyDuration);
	}

	/**
	 * Takes LOCK again, which is reentrant for callers already holding it. Reopening a finished
	 * step also clears the job end time, so the job counts as in progress and live reporting
	 * resumes.
	 */
	private void resetFinishedDataCopyState(StepRuntimeInfo stepRuntimeInfo) {

		synchronized (LOCK) {
			if (stepRuntimeInfo.isDataCopyFinished()) {
				stepRuntimeInfo.resetDataCopyEndTime();
				--dataCopyFinishedCount;
				dataCopyEndTime = null;
			}
		}
	}

	/**
	 * The step must be registered; the finish time is handled by the step's own runtime info.
	 */
	public void processChildDataCopyFinish(Long jobExecutionStepId, DateTime finishTime) {
		synchronized (LOCK) {
			stepRuntimeInfoMap.get(jobExecutionStepId).processChildDataCopyFinish(finishTime);
		}
	}

	// getters
	public List<JobDataCopyReport> getJobLiveDataCopyReports() {
		// Returns a copy, so callers can iterate while reports keep being added.
		synchronized (LOCK) { // Somebody may change it while reading.
			return new ArrayList<>(jobLiveDataCopyReports);
		}
	}

	public JobDataCopyReport getFinalJobDataCopyReport() {
		synchronized (LOCK) {
			return finalJobDataCopyReport;
		}
	}

	/**
	 * True until the first copy report sets the start time; read without LOCK.
	 */
	public boolean isDataCopyStarting() {
		return (dataCopyStartTime == null);
	}

	public boolean isDataCopyInProgress() {
		synchronized (LOCK) {
			return dataCopyStartTime != null && dataCopyEndTime == null;
		}
	}

	public boolean isDataCopyFinished() {
		synchronized (LOCK) {
			return dataCopyStartTime != null && dataCopyEndTime != null;
		}
	}

	public void reportLiveBottleneckStageStats(Long jobExecutionStepId, BottleneckStageStats stats) {
		if (jobExecutionStepId == null) {
			return;
		}
		if (stats == null) {
			liveBottleneckByStep.remove(jobExecutionStepId);
		} else {
			liveBottleneckByStep.put(jobExecutionStepId, stats);
		}
	}

	/**
	 * Returns null when no step has reported, or when the aggregate has no stage values. Each
	 * stage is averaged separately across steps.
	 */
	public BottleneckStageStats getCurrentBottleneck() {
		if (liveBottleneckByStep.isEmpty()) {
			return null;
		}
		// Weighted by data-copy duration so heavy tables dominate the aggregation.
		// A plain mean lets a fast table average-out the bottleneck of a slow one.
		long[] weightedSum = new long[BottleneckStageStats.Stage.COUNT];
		long[] weightTotal = new long[BottleneckStageStats.Stage.COUNT];
		long[] plainSum = new long[BottleneckStageStats.Stage.COUNT];
		int[] plainCount = new int[BottleneckStageStats.Stage.COUNT];
		boolean[] notApplicable = new boolean[BottleneckStageStats.Stage.COUNT];

		// LOCK is held because liveWeightForStep reads stepRuntimeInfoMap; the concurrent map
		// itself can change during the loop.
		synchronized (LOCK) {
			for (java.util.Map.Entry<Long, BottleneckStageStats> entry : liveBottleneckByStep.entrySet()) {
				BottleneckStageStats step = entry.getValue();
				if (step == null) {
					continue;
				}
				long weight = liveWeightForStep(entry.getKey());
				accumulateLiveStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable,
						BottleneckStageStats.Stage.SOURCE, step.getSourcePercent(), weight);
				accumulateLiveStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable,
						BottleneckStageStats.Stage.SOURCE_TRANSPORTER, step.getSourceTransporterPercent(), weight);
				accumulateLiveStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable,
						BottleneckStageStats.Stage.NETWORK, step.getNetworkPercent(), weight);
				accumulateLiveStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable,
						BottleneckStageStats.Stage.TARGET_TRANSPORTER, step.getTargetTransporterPercent(), weight);
				accumulateLiveStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable,
						BottleneckStageStats.Stage.TARGET_WRITE, step.getTargetWritePercent(), weight);
			}
		}

		BottleneckStageStats aggregated = new BottleneckStageStats(
				liveResolve(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.SOURCE),
				liveResolve(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.SOURCE_TRANSPORTER),
				liveResolve(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.NETWORK),
				liveResolve(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.TARGET_TRANSPORTER),
				liveResolve(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.TARGET_WRITE));
		return aggregated.isEmpty() ? null : aggregated;
	}

	/**
	 * A step's weight is its current copy duration; unknown steps and missing or non-positive
	 * durations weigh 0.
	 */
	private long liveWeightForStep(Long stepId) {
		StepRuntimeInfo sri = stepRuntimeInfoMap.get(stepId);
		if (sri == null) {
			return 0L;
		}
		Long duration = sri.getCurrentDataCopyDuration();
		return (duration != null && duration > 0) ? duration : 0L;
	}

	/**
	 * A null value is skipped entirely and -1 only marks the stage inapplicable. Other values
	 * always feed the plain mean, and feed the weighted mean only with positive weight. Arrays are
	 * indexed by stage ordinal.
	 */
	private static void accumulateLiveStage(long[] weightedSum, long[] weightTotal, long[] plainSum,
			int[] plainCount, boolean[] notApplicable, BottleneckStageStats.Stage stage, Integer value,
			long weight) {
		int idx = stage.ordinal();
		if (value == null) {
			return; // stage not measured for this step; ignore, contributes nothing
		}
		if (value.intValue() == -1) { // stage not applicable
			notApplicable[idx] = true;
			return;
		}
		plainSum[idx] += value;
		plainCount[idx]++;
		if (weight > 0L) {
			weightedSum[idx] += (long) value * weight;
			weightTotal[idx] += weight;
		}
	}

	private static Integer liveResolve(long[] weightedSum, long[] weightTotal, long[] plainSum,
			int[] plainCount, boolean[] notApplicable, BottleneckStageStats.Stage stage) {
		int idx = stage.ordinal();
		return liveResolve(weightedSum[idx], weightTotal[idx], plainSum[idx], plainCount[idx], notApplicable[idx]);
	}

	/**
	 * When any step has weight, only weighted values count, so zero-weight steps drop out. For
	 * example, 80 at weight 30 and 21 at weight 10 give (2610 + 20) / 40 = 65. Otherwise the plain
	 * mean is used, e.g. 33 and 34 give (67 + 1) / 2 = 34. Then -1 if only marked inapplicable,
	 * else null.
	 */
	private static Integer liveResolve(long weightedSum, long weightTotal, long plainSum, int plainCount,
			boolean notApplicable) {
		if (weightTotal > 0L) {
			return (int) ((weightedSum + weightTotal / 2) / weightTotal); // weighted mean, rounded
		}
		if (plainCount > 0) {
			return (int) ((plainSum + plainCount / 2) / plainCount); // unweighted fallback for zero durations
		}
		if (notApplicable) {
			return Integer.valueOf(-1); // no number to show, but the stage is explicitly inapplicable
		}
		return null; // no measured value
	}

	public Map<Long, BottleneckStageStats> getLiveBottleneckByStep() {
		return new HashMap<>(liveBottleneckByStep);
	}

	/**
	 * Counts how many steps had each change type applied; every type is present, with 0 when no
	 * step had it.
	 */
	public Map<JOB_CHANGE_TYPE, Integer> getAppliedChanges() {
		Map<JOB_CHANGE_TYPE, Integer> changeMap;
		synchronized (LOCK) {
			changeMap = new HashMap<>(2);
			for (JOB_CHANGE_TYPE type : JOB_CHANGE_TYPE.values()) {
				changeMap.put(type, 0);
			}
			for (StepRuntimeInfo sri : stepRuntimeInfoMap.values()) {
				Map<JOB_CHANGE_TYPE, Boolean> stepMap = sri.getAppliedChanges();
				for (Map.Entry<JOB_CHANGE_TYPE, Boolean> entry : stepMap.entrySet()) {
					Integer currentValue = changeMap.get(entry.getKey());
					changeMap.put(entry.getKey(), ++currentValue);
				}
			}
		}
		return changeMap;
	}

	public Map<STATE, Integer> getStepStates() {
		synchronized (LOCK) {
			return new HashMap<>(stepStates);
		}
	}

	public Set<Long> getUsedSourceTransporters() {
		synchronized (LOCK) {
			return new HashSet<>(usedSourceTransporters);
		}
	}

	public Set<Long> getUsedTargetTransporters() {
		synchronized (LOCK) {
			return new HashSet<>(usedTargetTransporters);
		}
	}

	public List<String> getFailedJobActions() {
		synchronized (LOCK) {
			return new ArrayList<>(failedJobActions);
		}
	}

	public List<String> getStoppedJobActions() {
		synchronized (LOCK) {
			return new ArrayList<>(stoppedJobActions);
		}
	}

	/**
	 * A new map, but its values are the same runtime-info objects the statistics keep updating.
	 */
	public Map<Long, StepRuntimeInfo> getStepRuntimeInfoMap() {
		synchronized (LOCK) {
			return new HashMap<>(stepRuntimeInfoMap);
		}
	}

	/**
	 * Returns the live object itself, or null for an unregistered id.
	 */
	public StepRuntimeInfo getStepRuntimeInfo(Long executionStepId) {
		synchronized (LOCK) {
			return stepRuntimeInfoMap.get(executionStepId);
		}
	}

	public long getTotalDataCopied() {
		return totalDataCopied;
	}

	public long getTotalDataCopiedUncompressed() {
		return totalDataCopiedUncompressed;
	}

	public int getPlannedJobObjectCount() {
		return plannedJobObjectCount;
	}

	public DateTime getJobStarted() {
		return jobStarted;
	}

	public boolean isMainRunWasStopped() {
		return mainRunWasStopped;
	}


}
