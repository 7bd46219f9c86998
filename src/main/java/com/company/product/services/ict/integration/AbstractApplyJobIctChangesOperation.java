package com.company.product.services.ict.integration;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Applies the changes that the collect step found to the job or site recovery action. The number
 * of changes applied on a thread is counted between {@link #beginAppliedChangeCounting()} and
 * {@link #endAppliedChangeCounting()}.
 */
public abstract class AbstractApplyJobIctChangesOperation {

    private static final ThreadLocal<int[]> APPLIED_CHANGES = new ThreadLocal<>();

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    public abstract void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException;

    public abstract void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason,
                                                 List<IctModificationItem> modifications) throws IctServiceException;

    protected abstract SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                                     int position, String targetName, BackupObject bo);

    protected abstract SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                                      int position, String targetName, BackupObject bo);

    protected abstract SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                                     int position, String targetName, VirtualMachine vm);

    protected abstract SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                                     int position, String targetName, VirtualMachine vm);

    protected abstract SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer,
                                                                                  String sourceVid, int position, String targetName, BackupObject bo);

    /**
     * Whether new source VMs are kept out of the container because its first target is a SaaS
     * repository.
     */
    public boolean isSkipAddSourceVmToParentHasSaasRepository(SourceContainer sourceContainer) {
        List<String> targetVids = sourceContainer.getTargetVid();
        if (targetVids == null || targetVids.isEmpty() || targetVids.get(0) == null || targetVids.get(0).isEmpty()) {
            return false;
        }
        Object target = InventoryUtils.get(gr, targetVids.get(0));
        return target instanceof BackupRepository && ((BackupRepository) target).isSaasRepository();
    }

    /**
     * Whether the source object, a VM template, stays out of the job's container; by default
     * templates are added like any VM.
     */
    protected boolean isSkipAddSourceVmTemplateToParent(SourceObject sourceObject, Job job) {
        return false;
    }

    /**
     * Starts counting the changes applied on this thread.
     */
    public static void beginAppliedChangeCounting() {
        APPLIED_CHANGES.set(new int[1]);
    }

    /**
     * Stops counting and returns how many changes were applied on this thread since the start.
     */
    public static int endAppliedChangeCounting() {
        int[] count = APPLIED_CHANGES.get();
        APPLIED_CHANGES.remove();
        return count == null ? 0 : count[0];
    }

    /**
     * Counts a change as applied, when counting is on.
     */
    protected static void countAppliedChange() {
        int[] count = APPLIED_CHANGES.get();
        if (count != null) {
            count[0]++;
        }
    }

    /**
     * Applies each change to its source object and raises its event: as information when it was
     * applied, as a warning when the hypervisor type cannot apply it.
     */
    protected void handleModificationEvents(List<IctModificationItem> modifications) throws Exception {
        for (IctModificationItem modification : modifications) {
            SourceObject sourceObject = gr.reattach(modification.getSourceObject());
            AbstractEvent event = modification.getEvent();
            boolean applied;
            if (event instanceof VmNewDiskAddedAlarm newDisk) {
                applied = handleVmNewDiskAdded(sourceObject.getJob(), sourceObject, newDisk);
            } else if (event instanceof ReplicaStorageMigratedAlarm migrated) {
                applied = handleReplicaStorageMigrated(sourceObject, migrated);
            } else {
                applied = false;
            }
            if (applied) {
                gr.save(sourceObject);
                countAppliedChange();
                alerter.eventInfo(EventConstants.SOURCE.ICT, event);
            } else {
                alerter.alarmWarning(EventConstants.SOURCE.ICT, event);
            }
        }
    }

    /**
     * Maps the new disk of the source object; false when the hypervisor type does not map new
     * disks by itself.
     */
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        return false;
    }

    /**
     * Makes the source object follow its replica to the storage it was moved to; false when the
     * hypervisor type does not follow such moves.
     */
    protected boolean handleReplicaStorageMigrated(SourceObject sourceObject, ReplicaStorageMigratedAlarm event) {
        return false;
    }
}
