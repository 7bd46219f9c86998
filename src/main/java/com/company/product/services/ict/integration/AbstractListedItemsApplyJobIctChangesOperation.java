package com.company.product.services.ict.integration;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Applies the ICT changes found for the jobs of a hypervisor whose jobs list their items one by
 * one, so no container contents are re-expanded: the modification events that the check found are
 * handled. Failover and failback actions follow the replicas of the replication jobs they name;
 * the job types built from job groups are served where a hypervisor makes their objects.
 */
public abstract class AbstractListedItemsApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    private final String hypervisorName;

    protected AbstractListedItemsApplyJobIctChangesOperation(String hypervisorName) {
        this.hypervisorName = hypervisorName;
    }

    /**
     * A job run applies nothing; any other reason handles the modifications found.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        if (!IctService.REASON.JOB_RUN.equals(reason)) {
            applyModifications(modifications);
        }
    }

    /**
     * A failover or failback action follows the replicas of the replication jobs it names, then the
     * modifications found are handled; a job run applies nothing. Only the failover and failback
     * actions of the hypervisor reach its integration (an action is of the hypervisor its type names).
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications)
            throws IctServiceException {
        if (IctService.REASON.JOB_RUN.equals(reason)) {
            return;
        }
        try {
            action = gr.reattach(action);
            handleActionJobGroupItemsMovements(action, reason);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
        applyModifications(modifications);
    }

    protected void applyModifications(List<IctModificationItem> modifications) throws IctServiceException {
        try {
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Recovery from job groups is not supported for " + hypervisorName);
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Flash boot is not supported for " + hypervisorName);
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failover from job groups is not supported for " + hypervisorName);
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failback from job groups is not supported for " + hypervisorName);
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer,
            String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Replication from backup is not supported for " + hypervisorName);
    }
}
