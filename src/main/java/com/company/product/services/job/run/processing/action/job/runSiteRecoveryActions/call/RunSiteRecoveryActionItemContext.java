package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

import org.apache.commons.lang3.ArrayUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of one item (one VM) of a site recovery action while its actions run: the item's source,
 * the replication job object it belongs to, retry counters, the temporary objects made on the way
 * and the states that earlier actions leave for later ones, keyed by class.
 */
public class RunSiteRecoveryActionItemContext {
    private final Map<Class, Object> actionStates = new ConcurrentHashMap<>(5);
    private final SourceObjectInfo srcInfo;
    private final JobObject replicationJobObject;
    private final String failoverTargetVid;
    private final boolean skipSwap;
    private final int maxRetryCount;
    private final ProgressListener progressListener;
    private int retryCount;
    private String[] temporarySavePointUuids;
    private String temporaryAmiVid;
    private String temporarySnapshotId;

    public RunSiteRecoveryActionItemContext(SourceObjectInfo srcInfo, JobObject replicationJobObject, String failoverTargetVid,
                                            boolean skipSwap, int maxRetryCount, ProgressListener progressListener) {
        this.srcInfo = srcInfo;
        this.replicationJobObject = replicationJobObject;
        this.failoverTargetVid = failoverTargetVid;
        this.skipSwap = skipSwap;
        this.maxRetryCount = maxRetryCount;
        this.progressListener = progressListener;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    /**
     * The job object of the replication job that the item's replica comes from.
     */
    public JobObject getReplicationJobObject() {
        return replicationJobObject;
    }

    /**
     * The vid of the VM that the failover of this item created.
     */
    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * How many times the item's actions have been retried so far.
     */
    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String[] getTemporarySavePointUuids() {
        return temporarySavePointUuids;
    }

    public RunSiteRecoveryActionItemContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = temporarySavePointUuids;
        return this;
    }

    /**
     * Appends to the stored uuids, keeping order and duplicates.
     */
    public RunSiteRecoveryActionItemContext addTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavePointUuids);
        return this;
    }

    public String getTemporaryAmiVid() {
        return temporaryAmiVid;
    }

    public RunSiteRecoveryActionItemContext setTemporaryAmiVid(String temporaryAmiVid) {
        this.temporaryAmiVid = temporaryAmiVid;
        return this;
    }

    public String getTemporarySnapshotId() {
        return temporarySnapshotId;
    }

    public RunSiteRecoveryActionItemContext setTemporarySnapshotId(String temporarySnapshotId) {
        this.temporarySnapshotId = temporarySnapshotId;
        return this;
    }

    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    public <T> T getActionState(Class<T> stateClass) {
        return (T) actionStates.get(stateClass);
    }
}
