/*
 * Holds the state shared by every object of one job run. Inputs fixed at construction include the
 * job, execution id, schedule, deadline and accounts, and the savepoint retention overrides are
 * read from the JobExecution. The stop flag and reason, the stopped and initially failed source
 * VIDs, class-keyed action states, statistics and post-run actions are shared through it. Each
 * JobObjectRunContext points back here, so stopping the run or a single VID is seen by every
 * object's isStopped check. The stop fields are volatile, and the VID sets and two maps are
 * concurrent or synchronized. The remaining mutable fields are plain.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.joda.time.DateTime;

public class JobRunContext {
    private final DateTime deadline;
    private final JobScheduleProperties jobSchedule;
    private final boolean scheduled;
    private final BasicAccountInfo accountInfo;
    private final BasicAccountInfo initiatedByInfo;

    public BasicAccountInfo getInitiatedByInfo() {return initiatedByInfo;}

    private BasicAccountInfo stoppedByInfo;

    public BasicAccountInfo getStoppedByInfo() {
        return stoppedByInfo;
    }

    public JobRunContext setStoppedByInfo(BasicAccountInfo stoppedByInfo) {
        this.stoppedByInfo = stoppedByInfo;
        return this;
    }

    private final Job job;
    private final Long jobExecutionId;
    private final Alerter alerter;

    /**
     * Tricky and should be used with caution, because it can cause log junk, when the same execution context is used for super jobs and then baby ones.
     * However, when used properly helps to avoid needless DB roundtrips in case of super-baby Job (Incremental Forever, federated repositories, etc.)
     */
    private Map<String, LockContainer> idToLockContainer = new HashMap<>();

    /**
     * Returns the live map, not a copy. Because the setter stores the reference it is given,
     * contexts handed the same map see each other's entries.
     */
    public Map<String, LockContainer> getIdToLockContainer() {
        return idToLockContainer;
    }

    public JobRunContext setIdToLockContainer(final Map<String, LockContainer> idToLockContainer) {
        this.idToLockContainer = idToLockContainer;
        return this;
    }

    // action states are guaranteed to persist for the whole processing of an object by one action strategy. Only
    // meant to be used inside a strategy.
    private final Map<Class, Object> actionStates = new ConcurrentHashMap<>(5);
    /**
     * The current action, the stop flag and the stop reason are volatile so a stop set on one
     * thread is seen by worker threads polling isStopped.
     */
    private volatile JobAction currentAction;
    private volatile boolean isStopped;
    private volatile JobRunTask.STOP_REASON stopReason;
    /**
     * The set is synchronized, and the methods below also lock on it. That makes compound steps,
     * such as the remove-then-add in findAndReplacedStoppedSourceVid, atomic with respect to the
     * other methods.
     */
    private final Set<String> stoppedSourceVids;
    // key - substitute source VID, value - initial source VID
    private Map<String, String> newSourceVidToInitialSourceVidMapping = new HashMap<>();

    private final Set<String> initiallyFailedSourceVids;
    private JobRunStatistics jobRunStatistics;
    private PostRunActions postRunActions;
    private SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo;
    /**
     * A private final monitor that is exposed by getSleepLock; nothing in this class synchronizes
     * on it.
     */
    private final Object sleepLock = new Object();

    private boolean useLastRunSavepointRetentionSetting;
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    private DateTime jobStarted;

    /**
     * Defaults to 0 until setCurrentRunCount is called. createdBabyRepositoryIds below stays null
     * until it is set.
     */
    private int currentRunCount;

    private boolean nextSavepoint;
    private List<Long> createdBabyRepositoryIds;

    /**
     * non-null values of this map indicate there was an error while creation or reconfiguring of forever incremental job repository
     */
    private final Map<Long, String> foreverIncrementalJobRepositoryCreationFailures = new ConcurrentHashMap<>(2);

    /**
     * @param job the job to run
     * @param jobExecution the execution this run belongs to
     * @param jobStarted time, when job run was actually started. Remained here for cases of super/baby jobs, when baby job "started" timestamp = super job's one
     * @param deadline stop job if bigger. Null means, no deadline
     * @param accountInfo the account, which run the job
     * @param initiatedByInfo the account, which initiated the job run
     * @param alerter to handle the alerts
     */
    public JobRunContext(Job job, JobExecution jobExecution, DateTime jobStarted, DateTime deadline,
            boolean scheduled, JobScheduleProperties jobSchedule, BasicAccountInfo accountInfo,
            BasicAccountInfo initiatedByInfo, Alerter alerter) {
        this.deadline = deadline;
        this.job = job;
        this.scheduled = scheduled;
        this.jobSchedule = jobSchedule;
        this.accountInfo = accountInfo;
        this.initiatedByInfo = initiatedByInfo;
        // jobExecution must be non-null. Its id and retention values are read once here, so later
        // changes to the JobExecution are not reflected in this context.
        this.jobExecutionId = jobExecution.getId();
        this.useLastRunSavepointRetentionSetting = jobExecution.getUseLastRunSavepointRetentionSetting();
        this.customKeepSavepointCount = jobExecution.getCustomKeepSavepointCount();
        this.customKeepSavepointType = jobExecution.getCustomKeepSavepointType();
        this.jobStarted = jobStarted;
        // The statistics use the same jobStarted timestamp as this context.
        this.jobRunStatistics = new JobRunStatistics(jobStarted, alerter);
        this.alerter = alerter;
        this.postRunActions = new PostRunActions();
        // Both VID sets start empty and synchronized.
        this.stoppedSourceVids = Collections.synchronizedSet(new HashSet<>());
        this.initiallyFailedSourceVids = Collections.synchronizedSet(new HashSet<>());
    }

    public PostRunActions getPostRunActions() {
        return postRunActions;
    }

    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public JobRunStatistics getJobRunStatistics() {
        return jobRunStatistics;
    }

    public Job getJob() {
        return job;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public JobAction getCurrentAction() {
        return currentAction;
    }

    public JobRunContext setCurrentAction(JobAction currentAction) {
        this.currentAction = currentAction;
        return this;
    }

    public Object getSleepLock() {
        return sleepLock;
    }

    public boolean isStopped() {
        return this.isStopped;
    }

    public JobRunTask.STOP_REASON getStopReason() {
        return stopReason;
    }

    public JobRunContext setStopped(boolean stopped, JobRunTask.STOP_REASON reason) {
        this.isStopped = stopped;
        this.stopReason = reason;
        return this;
    }

    public void addToStoppedSourceVids(String[] sourceVids) {
        // A null array is ignored here.
        if (sourceVids == null){
            return;
        }
        synchronized (this.stoppedSourceVids) {
            this.stoppedSourceVids.addAll(Arrays.asList(sourceVids));
        }
    }

    public boolean isInStoppedSourceVids(String sourceVid) {
        synchronized (this.stoppedSourceVids) {
            return this.stoppedSourceVids.contains(sourceVid);
        }
    }

    public Set<String> getStoppedSourceVids() {
        synchronized (this.stoppedSourceVids) {
            // Returns a snapshot copy taken under the lock. Callers can iterate it freely, and
            // changing it does not affect the context.
            return new HashSet<>(this.stoppedSourceVids);
        }
    }

    public boolean isInInitiallyFailedSourceVids(String sourceVid) {
        synchronized (this.initiallyFailedSourceVids) {
            return this.initiallyFailedSourceVids.contains(sourceVid);
        }
    }

    public void addToInitiallyFailedSourceVids(String[] sourceVids) {
        synchronized (this.initiallyFailedSourceVids) {
            // Unlike addToStoppedSourceVids, there is no null guard: Arrays.asList throws
            // NullPointerException for a null array.
            this.initiallyFailedSourceVids.addAll(Arrays.asList(sourceVids));
        }
    }

    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    public <T> T getActionState(Class<T> stateClass) {
        return (T) actionStates.get(stateClass);
    }

    public <T> T computeActionStateIfAbsent(Class<T> stateClass, Supplier<? extends T> supplier) {
        // ConcurrentHashMap.computeIfAbsent calls the supplier at most once per class. A null
        // result is not stored and is returned as null.
        return (T) actionStates.computeIfAbsent(stateClass, (ignore) -> supplier.get());
    }

    public void removeActionState(Class stateClass) {
        actionStates.remove(stateClass);
    }
    
    public boolean isScheduledRun() {
        return scheduled;
    }

    public JobScheduleProperties getJobSchedule() {
        return jobSchedule;
    }

    public boolean isScheduleEndTimeInLimits() {
        // A null deadline means no limit. Otherwise the result is true only while the current time
        // is strictly before the deadline; at or after it the result is false.
        return (deadline == null) || deadline.isAfterNow();
    }

    public boolean isStoppedOrScheduleEndTimeNotInLimits() {
        // True if the run was stopped explicitly or its deadline has passed, whichever comes
        // first.
        return isStopped() || (!isScheduleEndTimeInLimits());
    }

    public SiteRecoveryTestCleanupInfo getSiteRecoveryTestCleanupInfo() {
        return siteRecoveryTestCleanupInfo;
    }

    public JobRunContext setSiteRecoveryTestCleanupInfo(SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo) {
        this.siteRecoveryTestCleanupInfo = siteRecoveryTestCleanupInfo;
        return this;
    }

    public void addToSubstituteMap(String replacementSourceVid, String initialSourceVid) {
        // A repeated replacement VID overwrites the initial VID recorded earlier.
        getNewSourceVidToInitialSourceVidMapping().put(replacementSourceVid, initialSourceVid);
    }

    Map<String, String> getNewSourceVidToInitialSourceVidMapping() {
        return newSourceVidToInitialSourceVidMapping;
    }

    void findAndReplacedStoppedSourceVid(String toBeReplacedStoppedSourceVid, String replacementSourceVid) {
        synchronized (stoppedSourceVids) {
            // The replacement becomes stopped only if the old VID was in the stopped set; if the
            // old VID was absent, the set is left unchanged.
            if (stoppedSourceVids.remove(toBeReplacedStoppedSourceVid)) {
                stoppedSourceVids.add(replacementSourceVid);
            }
        }
    }

    public boolean hasCustomRetentionSetting() {
        // All three conditions must hold. For example, a count of 0 with a type set gives false,
        // and a count of 3 with a null type also gives false.
        return this.customKeepSavepointCount != null && this.customKeepSavepointType != null && this.customKeepSavepointCount > 0;
    }

    public boolean isCopyOneLatestOnly() {
        // When the job does not use schedule retention, the job options decide; otherwise the
        // run's schedule decides. A null value at either source gives false, including the case
        // where schedule retention is on but jobSchedule is null.
        if (!job.getScheduleRetention()) {
            if (job.getJobOptions().getCopyOneLatestOnly() != null) {
                return job.getJobOptions().getCopyOneLatestOnly();
            } else {
                return false;
            }
        } else {
            if (jobSchedule != null && jobSchedule.getCopyOneLatestOnly() != null) {
                return jobSchedule.getCopyOneLatestOnly();
            } else {
                return false;
            }
        }
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public DateTime getJobStarted() {
        return jobStarted;
    }

    public int getCurrentRunCount() {
        return currentRunCount;
    }

    public JobRunContext setCurrentRunCount(int currentRunCount) {
        this.currentRunCount = currentRunCount;
        return this;
    }

    public boolean isNextSavepoint() {
        return nextSavepoint;
    }

    public void setNextSavepoint(boolean nextSavepoint) {
        this.nextSavepoint = nextSavepoint;
    }

    public List<Long> getCreatedBabyRepositoryIds() {
        return createdBabyRepositoryIds;
    }

    public JobRunContext setCreatedBabyRepositoryIds(List<Long> createdBabyRepositoryIds) {
        this.createdBabyRepositoryIds = createdBabyRepositoryIds;
        return this;
    }

    /**
     * Records failure of configuring (or reconfiguring) job for forever incremental job.
     * Null ids and null or blank reasons are ignored.
     *
     * @param federatedRepositoryId the ID of {@code FederatedRepository}
     * @param reason a non-blank message about the reason
     */
    public void recordForeverIncrementalJobRepositoryCreationFailure(final Long federatedRepositoryId, String reason) {
        if (federatedRepositoryId == null || reason == null || reason.isBlank()) {
            return;
        }
        // A later failure for the same repository id replaces the earlier reason.
        foreverIncrementalJobRepositoryCreationFailures.put(federatedRepositoryId, reason);
    }

    public String getForeverIncrementalJobRepositoryCreationFailure(final Long federatedRepositoryId) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key. A null id therefore returns null, the same as an id with no recorded failure.
        return federatedRepositoryId == null ? null : foreverIncrementalJobRepositoryCreationFailures.get(federatedRepositoryId);
    }
}
