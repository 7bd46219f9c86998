package com.company.product.hypervisors.physical.ict.operation;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies the ICT changes found for physical machine jobs: backup jobs list their machines one by
 * one, while a recovery or flash boot to VMware that names backup jobs or repositories follows the
 * backups under them.
 */
@Component("PhysicalApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    public ApplyJobIctChangesOperation() {
        super("physical machines");
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        if (IctService.REASON.JOB_RUN.equals(reason)) {
            return;
        }
        switch (job.getType()) {
            case RECOVERY_VMS:
            case FLASH_BOOT:
                try {
                    job = gr.reattach(job);
                    handleRepositoryAndJobGroupItemsMovements(job, job.getContainers(), job.getObjects(), job.getJobOptions().getExcludedVid(), reason);
                } catch (Throwable t) {
                    throw new IctServiceException(t);
                }
                break;
            default:
                break;
        }
        applyModifications(modifications);
    }

    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        return constructSourceObjectToVmware(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        return constructSourceObjectToVmware(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }

    /**
     * A machine's backup brought to VMware is made as a VMware one (the container's host, datastore,
     * network and VM folder); the VM gets the memory and as many single-core CPUs as the cores that
     * the recovery point recorded, one at least.
     */
    private SourceObject constructSourceObjectToVmware(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        SourceObject sourceObject = constructSourceObjectFromLastSavepoint(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
        Savepoint savepoint = bo.getLastSavepoint();
        if (savepoint != null) {
            sourceObject.setNumberOfCpus(Math.max(1, savepoint.getCoreCount() == null ? 0 : savepoint.getCoreCount()))
                    .setNumberOfCores(1)
                    .setMemorySize(savepoint.getMemorySize());
        }
        return sourceObject;
    }
}
