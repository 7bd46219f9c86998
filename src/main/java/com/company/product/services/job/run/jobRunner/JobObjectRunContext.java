/*
 * Holds the per-run state of one source object within a job run. It combines settings fixed by the
 * constructors (exclusive locking, swap and unused-block skipping, retry limit, priority) with
 * values that steps fill in as they go: power states, backup and failover targets, temporary
 * snapshot and save-point ids, the success flag and the lock container. A class-keyed map lets
 * each action strategy keep its own state object for the whole processing of the object. Stop
 * checks go through the parent job run context, and most setters return this so calls can be
 * chained.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;

public class JobObjectRunContext{
    // Optional - do not use this, if you don't have to
    private JobRunContext parentContext;
    private SourceObject sourceObject; // VM or Container
    /**
     * Final, and its vid is what isStopped uses to look up stop requests aimed at this single
     * source.
     */
    private final SourceObjectInfo srcInfo;
    private JobObject replicationJobObject;
    private boolean lockSourceExclusively;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private int maxRetryCount;
    /**
     * Starts at 0 and only changes through increaseRetryCount and resetRetryCount; this class
     * never compares it with maxRetryCount, so callers must enforce the limit.
     */
    private int retryCount;
    /**
     * Boxed, so it may be null; the shorter constructor never assigns it.
     */
    private Integer priority;
    private JobExecutionStep jobExecutionStep;

    // action states are guaranteed to persist for the whole processing of an object by one action strategy. Only
    // meant to be used inside a strategy.
    private final Map<Class, Object> actionStates = new ConcurrentHashMap<>(5);

    /**
     * Null until set, which isSourceVmPowerOn treats the same as not ON.
     */
    private VmSummaryProvider.POWER_STATE sourceVmPowerState;
    private VmSummaryProvider.POWER_STATE replicaVmPowerState;
    private byte[] backupCustomState;
    private String backupTargetVid;
    /**
     * Starts true, so an object counts as successful unless some step calls setSuccess(false).
     */
    private boolean isSuccess = true;
    private String temporarySnapshotId;
    /**
     * Null until set or added to; addTemporarySavePointUuids accepts the null start.
     */
    private String[] temporarySavePointUuids;

    private String failoverTargetVid;
    private String temporaryAmiVid;

    private boolean skipVmVerification = false;

    /**
     * Volatile so a container set on one thread is seen by other threads calling getLocks.
     */
    protected volatile LockContainer locks;

    public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject, SourceObjectInfo srcInfo,
            boolean lockSourceExclusively, boolean skipSwap, int maxRetryCount, JobExecutionStep jobExecutionStep,
            Integer priority, boolean skipUnusedBlocks) {
        this.parentContext = parentContext;
        this.sourceObject = sourceObject;
        this.srcInfo = srcInfo;
        this.lockSourceExclusively = lockSourceExclusively;
        this.skipSwap = skipSwap;
        this.skipUnusedBlocks = skipUnusedBlocks;
        this.maxRetryCount = maxRetryCount;
        this.priority = priority;
        // Written out here although an int field already starts at 0.
        this.retryCount = 0;
        this.jobExecutionStep = jobExecutionStep;
    }

    /**
     * Leaves skipSwap false, retryCount 0 and priority null, so getPriority returns null for
     * contexts built this way.
     */
    public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject, SourceObjectInfo srcInfo,
            boolean lockSourceExclusively, int maxRetryCount, JobExecutionStep jobExecutionStep, boolean skipUnusedBlocks) {
        this.parentContext = parentContext;
        this.sourceObject = sourceObject;
        this.srcInfo = srcInfo;
        this.lockSourceExclusively = lockSourceExclusively;
        this.maxRetryCount = maxRetryCount;
        this.jobExecutionStep = jobExecutionStep;
        this.skipUnusedBlocks = skipUnusedBlocks;
    }

    public boolean isLockSourceExclusively() {
        return lockSourceExclusively;
    }

    public void addActionState(Object actionState) {
        // Uses getClass, so a null state throws, and a subclass instance is stored under the
        // subclass key and is not found by a lookup with its superclass.
        actionStates.put(actionState.getClass(), actionState);
    }

    public void removeActionState(Class clazz) {
        actionStates.remove(clazz);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    public void increaseRetryCount(){
        retryCount++;
    }

    public void resetRetryCount(){
        this.retryCount = 0;
    }

    public boolean isStopped() {
        // Either the whole job run is stopped or this source's vid is among the stopped source
        // vids; both parentContext and srcInfo must be non-null here or the call throws.
        return this.parentContext.isStopped() || this.parentContext.isInStoppedSourceVids(this.srcInfo.getVid());
    }

    public JobRunContext getParentContext() {
        return parentContext;
    }

    public Job getJob() {
        return parentContext.getJob();
    }

    public Integer getPriority() {
        return priority;
    }

    public <T> T getActionState(Class<T> stateClass) {
        // Returns null when nothing is stored under stateClass; the unchecked cast holds because
        // addActionState keys each state by its own class.
        return (T) actionStates.get(stateClass);
    }

    public <T> T getOrCreateActionState(Class<T> stateClass, Supplier<? extends T> stateFactory) {
        // ConcurrentHashMap.computeIfAbsent makes the check and the insert one atomic step, so
        // concurrent callers get the same instance; if the factory returns null, nothing is stored
        // and null is returned.
        return (T) actionStates.computeIfAbsent(stateClass, ignored -> stateFactory.get());
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(SourceObject sourceObject) {
        this.sourceObject = sourceObject;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public JobExecutionStep getJobExecutionStep() {
        return jobExecutionStep;
    }

    public void setJobExecutionStep(JobExecutionStep jobExecutionStep) {
        this.jobExecutionStep = jobExecutionStep;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public boolean isSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public JobObjectRunContext setSourceVmPowerState(VmSummaryProvider.POWER_STATE sourceVmPowerState) {
        this.sourceVmPowerState = sourceVmPowerState;
        return this;
    }

    public boolean isSourceVmPowerOn() {
        // Compares against ON only, so a null or any other state gives false.
        return this.sourceVmPowerState == VmSummaryProvider.POWER_STATE.ON;
    }

    public JobObjectRunContext setReplicaVmPowerState(VmSummaryProvider.POWER_STATE replicaVmPowerState) {
        this.replicaVmPowerState = replicaVmPowerState;
        return this;
    }

    public boolean isReplicaVmPowerOn() {
        // Same rule as the source check: only ON counts, and null gives false.
        return this.replicaVmPowerState == VmSummaryProvider.POWER_STATE.ON;
    }

    public byte[] getBackupCustomState() {
        return backupCustomState;
    }

    public JobObjectRunContext setBackupCustomState(byte[] backupCustomState) {
        this.backupCustomState = backupCustomState;
        return this;
    }

    public String getBackupTargetVid() {
        return backupTargetVid;
    }

    public JobObjectRunContext setBackupTargetVid(String backupTargetVid) {
        this.backupTargetVid = backupTargetVid;
        return this;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public JobObjectRunContext setSuccess(boolean success) {
        isSuccess = success;
        return this;
    }

    public String getTemporarySnapshotId() {
        return temporarySnapshotId;
    }

    public JobObjectRunContext setTemporarySnapshotId(String temporarySnapshotId) {
        this.temporarySnapshotId = temporarySnapshotId;
        return this;
    }

    public String[] getTemporarySavePointUuids() {
        return temporarySavePointUuids;
    }

    public JobObjectRunContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = temporarySavePointUuids;
        return this;
    }

    public JobObjectRunContext addTemporarySavePointUuids(String[] temporarySavePointUuids) {
        // ArrayUtils.addAll treats a null side as empty and returns a new array: null plus ["a"]
        // gives ["a"], then ["a"] plus ["b","c"] gives ["a","b","c"].
        this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavePointUuids);
        return this;
    }

    public JobObject getReplicationJobObject() {
        return replicationJobObject;
    }

    public void setReplicationJobObject(JobObject replicationJobObject) {
        this.replicationJobObject = replicationJobObject;
    }

    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }

    public JobObjectRunContext setFailoverTargetVid(String failoverTargetVid) {
        this.failoverTargetVid = failoverTargetVid;
        return this;
    }

    public String getTemporaryAmiVid() {
        return temporaryAmiVid;
    }

    public JobObjectRunContext setTemporaryAmiVid(String temporaryAmiVid) {
        this.temporaryAmiVid = temporaryAmiVid;
        return this;
    }

    public LockContainer getLocks() {
        return locks;
    }

    public JobObjectRunContext setLocks(final LockContainer locks) {
        this.locks = locks;
        return this;
    }

    public boolean isBackupCopyFromOrToFederatedRepository() {
        // Whenever State holder for the backup copy to/from federated repository is set, this is backup from/to federated repository.
        return getActionState(FederatedBackupCopyState.class) != null;
    }

    /**
     * Indicates if need to skip initial source VM verification.
     *
     * @return true, if verification should be skipped.
     */
    public boolean isSkipVmVerification() {
        return skipVmVerification;
    }

    /**
     * Indicates if need to skip initial source VM verification.
     *
     * @param skipVmVerification new value for true, if verification should be skipped.
     * @return this object
     */
    public JobObjectRunContext setSkipVmVerification(boolean skipVmVerification) {
        // Defaults to false, so verification runs unless a caller sets this before it.
        this.skipVmVerification = skipVmVerification;
        return this;
    }

}
