package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.HostSluMovedUnderClusterLuAlarm;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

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

    @Autowired
    @Lazy
    protected JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    @Lazy
    private JobService jobService;

    @Autowired
    @Lazy
    private PolicyService policyService;

    @Autowired
    @Lazy
    private BackupObjectService backupObjectService;

    @Autowired
    @Lazy
    private TapeBackupService tapeBackupService;

    @Autowired
    @Lazy
    private JobExecutionStepService jobExecutionStepService;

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

    /**
     * Temporary VMs that the screenshot verification of a backup boots end their names with this
     * marker; they are never added to a job.
     */
    protected static final String SCREENSHOT_VERIFICATION_VM_NAME_SUFFIX = "-screenshot-verification";

    /**
     * How deep the parents of an inventory item are followed, in case a tree has a loop.
     */
    private static final int MAX_PARENT_DEPTH = 32;

    /**
     * Lists the items under a source container; null when they cannot be listed, so that the
     * objects of the container are left as they are.
     */
    @FunctionalInterface
    private interface ContainerItemCollector {
        List<? extends Identifiable> collect(SourceContainer sourceContainer) throws Exception;
    }

    /**
     * Makes the source object of an item that appeared under a source container.
     */
    @FunctionalInterface
    private interface SourceObjectFactory {
        SourceObject create(SourceContainer sourceContainer, String sourceVid, int position, Identifiable item) throws Exception;
    }

    /**
     * Makes the objects of a recovery, flash boot or replication-from-backup job follow the backups
     * under its containers (repositories, backup jobs and job groups): new backups are added, the
     * objects of backups that left every container are removed.
     */
    protected void handleRepositoryAndJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
                                                             List<? extends SourceObject> sourceObjects, List<String> excludedVidList,
                                                             IctService.REASON reason) throws Exception {
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceParent);
        alerter.l7debug(logPrefixOptions, "services.ict.repository.items.movements", reason, sourceContainers.size());
        SourceObjectFactory factory;
        switch (job.getType()) {
            case RECOVERY_VMS:
                factory = (container, sourceVid, position, item) -> constructSourceObjectForRecovery(sourceParent, container, sourceVid,
                        position, createTargetName(job, item), (BackupObject) item);
                break;
            case FLASH_BOOT:
                factory = (container, sourceVid, position, item) -> constructSourceObjectForFlashBoot(sourceParent, container, sourceVid,
                        position, createTargetName(job, item), (BackupObject) item);
                break;
            case REPLICATION:
                factory = (container, sourceVid, position, item) -> constructSourceObjectForReplicationFromBackup(sourceParent, container,
                        sourceVid, position, createTargetName(job, item), (BackupObject) item);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
        }
        handleContainerItemsMovements(sourceParent, job, logPrefixOptions, sourceContainers, sourceObjects, excludedVidList,
                container -> collectRepositoryContainerItems(container, hvType, logPrefixOptions), factory);
    }

    /**
     * Makes the objects of a recovery-from-tape job follow the tape backups under its containers
     * (cartridges, tape devices, backup-to-tape jobs and job groups).
     */
    protected void handleTapeAndJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
                                                       List<? extends SourceObject> sourceObjects, List<String> excludedVidList,
                                                       IctService.REASON reason) throws Exception {
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceParent);
        alerter.l7debug(logPrefixOptions, "services.ict.tape.items.movements", reason, sourceContainers.size());
        if (job.getType() != Job.TYPE.RECOVERY_VMS_FROM_TAPE) {
            throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
        }
        SourceObjectFactory factory = (container, sourceVid, position, item) -> constructSourceObjectForRecovery(sourceParent, container,
                sourceVid, position, createTargetName(job, item), (BackupObject) item);
        handleContainerItemsMovements(sourceParent, job, logPrefixOptions, sourceContainers, sourceObjects, excludedVidList,
                container -> collectTapeContainerItems(container, hvType, logPrefixOptions), factory);
    }

    /**
     * Makes the objects of a failover or failback job or action follow the replicas under its
     * containers (replication jobs, job groups and policies), without the replicas of child objects
     * unless includeChildren is set.
     */
    protected void handleJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
                                                List<? extends SourceObject> sourceObjects, List<String> excludedVidList,
                                                boolean includeChildren) throws Exception {
        handleJobGroupItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList, includeChildren, false);
    }

    /**
     * As {@link #handleJobGroupItemsMovements(Identifiable, List, List, List, boolean)}; with
     * realTimeReplication the replicas come from real-time replication jobs instead of replication
     * jobs.
     */
    protected void handleJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
                                                List<? extends SourceObject> sourceObjects, List<String> excludedVidList,
                                                boolean includeChildren, boolean realTimeReplication) throws Exception {
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceParent);
        Job.TYPE replicationJobType = realTimeReplication ? Job.TYPE.REAL_TIME_REPLICATION : Job.TYPE.REPLICATION;
        SourceObjectFactory factory;
        if (isFailoverParent(sourceParent)) {
            factory = (container, sourceVid, position, item) -> constructSourceObjectForFailover(sourceParent, container, sourceVid,
                    position, item.getName(), (VirtualMachine) item);
        } else if (isFailbackParent(sourceParent)) {
            factory = (container, sourceVid, position, item) -> constructSourceObjectForFailback(sourceParent, container, sourceVid,
                    position, item.getName(), (VirtualMachine) item);
        } else {
            throw new FeatureNotSupportedException("unsupported source parent: " + sourceParent);
        }
        handleContainerItemsMovements(sourceParent, job, logPrefixOptions, sourceContainers, sourceObjects, excludedVidList,
                container -> collectReplicaContainerItems(sourceParent, container, hvType, replicationJobType, includeChildren, logPrefixOptions),
                factory);
    }

    /**
     * Makes the objects of a failover or failback action follow the replicas of the replication jobs
     * it names, as handleJobGroupItemsMovements does: a failover action after a change of them, a
     * replication run or a site recovery run; a failback action after a change of them, a failover
     * job run or a site recovery run.
     */
    protected void handleActionJobGroupItemsMovements(SiteRecoveryAction action, IctService.REASON reason) throws Exception {
        IctService.REASON runReason = isFailbackParent(action) ? IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN
                : IctService.REASON.AFTER_REPLICATION_JOB_RUN;
        if (reason == runReason || reason == IctService.REASON.AFTER_JOB_GROUP_CHANGE || reason == IctService.REASON.AFTER_SITE_RECOVERY_RUN) {
            handleJobGroupItemsMovements(action, action.getContainers(), action.getObjects(), action.getExcludedVid(), false);
        }
    }

    private boolean isFailoverParent(Identifiable sourceParent) {
        if (sourceParent instanceof Job) {
            Job.TYPE type = ((Job) sourceParent).getType();
            return type == Job.TYPE.REPLICA_FAILOVER || type == Job.TYPE.REAL_TIME_REPLICA_FAILOVER;
        }
        return sourceParent instanceof SiteRecoveryAction && ((SiteRecoveryAction) sourceParent).getType().name().endsWith("_FAILOVER");
    }

    private boolean isFailbackParent(Identifiable sourceParent) {
        if (sourceParent instanceof Job) {
            return ((Job) sourceParent).getType() == Job.TYPE.REPLICA_FAILBACK;
        }
        return sourceParent instanceof SiteRecoveryAction && ((SiteRecoveryAction) sourceParent).getType().name().endsWith("_FAILBACK");
    }

    /**
     * The name of the item that the job makes from a backup, after the naming option of the job.
     */
    private String createTargetName(Job job, Identifiable item) {
        return jobOperationUtilityService.createTargetObjectName(job.getType(),
                job.getJobOptions() == null ? null : job.getJobOptions().getNamingType(), item.getName(), item.getName());
    }

    /**
     * Applies the items under the containers to the parent. The items of every container are listed
     * first: an object already in the parent moves to another container only when its own container
     * no longer holds its item. An item new to the parent is added after the last position, and an
     * object whose item left every listed container is removed.
     */
    private void handleContainerItemsMovements(Identifiable sourceParent, Job job, Options logPrefixOptions,
                                               List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects,
                                               List<String> excludedVidList, ContainerItemCollector collector,
                                               SourceObjectFactory factory) throws Exception {
        List<String> excludedVids = excludedVidList == null ? Collections.emptyList() : excludedVidList;
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Map<String, SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        Set<String> targetVidSet = getTargetVidSet(sourceObjects);
        // keyed by the source vid of the container, unique within a job
        Map<String, Map<String, Identifiable>> itemsByContainerVid = new LinkedHashMap<>();
        Map<String, SourceContainer> listedContainers = new LinkedHashMap<>();
        for (SourceContainer sourceContainer : sourceContainers) {
            List<? extends Identifiable> items = collector.collect(sourceContainer);
            if (items == null) {
                continue;
            }
            Map<String, Identifiable> itemsByVid = new LinkedHashMap<>();
            for (Identifiable item : items) {
                itemsByVid.putIfAbsent(InventoryTypeService.toVid(item), item);
            }
            itemsByContainerVid.put(sourceContainer.getSourceVid(), itemsByVid);
            listedContainers.put(sourceContainer.getSourceVid(), sourceContainer);
        }
        for (SourceContainer sourceContainer : listedContainers.values()) {
            Map<String, SourceObject> currentContainerMappings = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
            for (Map.Entry<String, Identifiable> entry : itemsByContainerVid.get(sourceContainer.getSourceVid()).entrySet()) {
                String sourceVid = entry.getKey();
                Identifiable item = entry.getValue();
                // a listed item is present, whether it is added or skipped below
                sourceVidSet.remove(sourceVid);
                if (currentContainerMappings.containsKey(sourceVid) || isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, item.getName())
                        || excludedVids.contains(sourceVid) || hasExcludedParent(item, excludedVids)) {
                    continue;
                }
                SourceObject existingSourceObject = mappings.get(sourceVid);
                if (existingSourceObject != null) {
                    SourceContainer previousContainer = existingSourceObject.getParentContainer();
                    Map<String, Identifiable> previousItems = previousContainer == null ? null
                            : itemsByContainerVid.get(previousContainer.getSourceVid());
                    if (previousContainer != null && previousItems != null && !previousItems.containsKey(sourceVid)) {
                        moveSourceObject(existingSourceObject, sourceContainer, ++lastPosition, item.getName(), logPrefixOptions);
                    }
                    continue;
                }
                if (item instanceof Hierarchical && !((Hierarchical) item).isAccessible()) {
                    alerter.l7info(logPrefixOptions, "services.job.ict.cannot.add.inaccessible", item.getName(), sourceVid);
                    continue;
                }
                if (ictOperationUtilityService.shouldSkipNewSourceItem() || isSkipAddSourceVmToParentHasSaasRepository(sourceContainer)) {
                    continue;
                }
                SourceObject sourceObject = factory.create(sourceContainer, sourceVid, lastPosition + 1, item);
                if (sourceObject == null || isSkipAddSourceVmTemplateToParent(sourceObject, job)) {
                    continue;
                }
                addSourceObjectToParent(sourceParent, sourceObject);
                lastPosition++;
                // a second container listing the item does not add it again
                mappings.put(sourceVid, sourceObject);
                alerter.l7info(logPrefixOptions, "services.ict.add.ict4", item.getName(), sourceVid,
                        getContainerName(sourceContainer), sourceContainer.getSourceVid());
                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, item,
                        eventRenderingService.describe(EventConstants.ACTIVITY.NONE, ictOperationUtilityService.getHvType(sourceParent), sourceVid)));
            }
        }
        // only the objects of listed containers can have left them
        List<SourceObject> movedOut = new ArrayList<>();
        for (SourceObject sourceObject : CollectionUtils.collect(mappings, sourceVidSet)) {
            if (sourceObject.getParentContainer() != null && listedContainers.containsKey(sourceObject.getParentContainer().getSourceVid())) {
                movedOut.add(sourceObject);
            }
        }
        handleVmMovedOutOfSlu(sourceParent, movedOut);
        gr.saveAndFlush(sourceParent);
    }

    private String getContainerName(SourceContainer sourceContainer) {
        Identifiable containerItem = isPolicyContainer(sourceContainer.getSourceVid()) ? null : InventoryUtils.get(gr, sourceContainer.getSourceVid());
        return containerItem != null ? containerItem.getName() : sourceContainer.getName();
    }

    /**
     * The backups of the hypervisor type under a repository, a backup job or a job group; null for
     * a container that is gone or of another kind.
     */
    private List<BackupObject> collectRepositoryContainerItems(SourceContainer sourceContainer, CommonConstants.HvType hvType,
                                                               Options logPrefixOptions) throws Exception {
        Identifiable containerItem = isPolicyContainer(sourceContainer.getSourceVid()) ? null : InventoryUtils.get(gr, sourceContainer.getSourceVid());
        if (containerItem == null) {
            alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", (Object) sourceContainer.getSourceVid());
            return null;
        }
        List<BackupObject> candidates = new ArrayList<>();
        if (containerItem instanceof BackupRepository) {
            candidates.addAll(backupObjectService.getByRepositoryAndHvType((BackupRepository) containerItem, hvType));
        } else if (containerItem instanceof Job) {
            if (!((Job) containerItem).isTapeBackupRelated()) {
                candidates.addAll(collectTargetBackupObjects((Job) containerItem));
            }
        } else if (containerItem instanceof Group) {
            for (Job groupJob : jobService.getByGroup(Collections.singletonList((Group) containerItem))) {
                if (!groupJob.isTapeBackupRelated()) {
                    candidates.addAll(collectTargetBackupObjects(groupJob));
                }
            }
        } else {
            alerter.l7warn(logPrefixOptions, "services.job.ict.unsupported.container", containerItem.getName(), sourceContainer.getSourceVid());
            return null;
        }
        List<BackupObject> backupObjects = new ArrayList<>(candidates.size());
        for (BackupObject backupObject : candidates) {
            if (backupObject.getRepository() != null && hvType == backupObject.getHvType() && !Boolean.TRUE.equals(backupObject.isChild())) {
                backupObjects.add(backupObject);
            }
        }
        return backupObjects;
    }

    /**
     * The tape backups of the hypervisor type under a cartridge, a tape device, a backup-to-tape job
     * or a job group; null for a container that is gone or of another kind.
     */
    private List<BackupObject> collectTapeContainerItems(SourceContainer sourceContainer, CommonConstants.HvType hvType,
                                                         Options logPrefixOptions) throws Exception {
        Identifiable containerItem = isPolicyContainer(sourceContainer.getSourceVid()) ? null : InventoryUtils.get(gr, sourceContainer.getSourceVid());
        if (containerItem == null) {
            alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", (Object) sourceContainer.getSourceVid());
            return null;
        }
        List<BackupObject> candidates = new ArrayList<>();
        if (containerItem instanceof TapeCartridge) {
            candidates.addAll(tapeBackupService.getListBoByTapeCartridge((TapeCartridge) containerItem));
        } else if (containerItem instanceof TapeDevice) {
            for (String backupObjectVid : tapeBackupService.getListBoVidsByTapeDevice((TapeDevice) containerItem)) {
                Object backupObject = InventoryUtils.get(gr, backupObjectVid);
                if (backupObject instanceof BackupObject) {
                    candidates.add((BackupObject) backupObject);
                }
            }
        } else if (containerItem instanceof Job) {
            if (((Job) containerItem).isBackupCopyToTape()) {
                candidates.addAll(collectTargetBackupObjects((Job) containerItem));
            }
        } else if (containerItem instanceof Group) {
            for (Job groupJob : jobService.getByGroup(Collections.singletonList((Group) containerItem))) {
                if (groupJob.isBackupCopyToTape()) {
                    candidates.addAll(collectTargetBackupObjects(groupJob));
                }
            }
        } else {
            alerter.l7warn(logPrefixOptions, "services.job.ict.unsupported.container", containerItem.getName(), sourceContainer.getSourceVid());
            return null;
        }
        List<BackupObject> backupObjects = new ArrayList<>(candidates.size());
        for (BackupObject backupObject : candidates) {
            if (backupObject.getRepository() == null && hvType == backupObject.getHvType() && !Boolean.TRUE.equals(backupObject.isChild())) {
                backupObjects.add(backupObject);
            }
        }
        return backupObjects;
    }

    private List<BackupObject> collectTargetBackupObjects(Job job) {
        List<BackupObject> backupObjects = new ArrayList<>();
        for (Identifiable target : jobService.collectTargetItemsFromJob(job, false)) {
            if (target instanceof BackupObject) {
                backupObjects.add((BackupObject) target);
            }
        }
        return backupObjects;
    }

    /**
     * The replicas under a replication job, a job group or the policy of the parent; null for a
     * container that is gone or of another kind.
     */
    private List<VirtualMachine> collectReplicaContainerItems(Identifiable sourceParent, SourceContainer sourceContainer, CommonConstants.HvType hvType,
                                                              Job.TYPE replicationJobType, boolean includeChildren, Options logPrefixOptions) throws Exception {
        List<?> candidates;
        if (isPolicyContainer(sourceContainer.getSourceVid())) {
            candidates = collectObjectsByPolicyRuleGroup(sourceParent);
        } else {
            Identifiable containerItem = InventoryUtils.get(gr, sourceContainer.getSourceVid());
            if (containerItem == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", (Object) sourceContainer.getSourceVid());
                return null;
            }
            if (containerItem instanceof Job && ((Job) containerItem).getType() == replicationJobType) {
                candidates = jobService.collectTargetItemsFromJob((Job) containerItem, includeChildren);
            } else if (containerItem instanceof Group) {
                candidates = jobService.collectTargetItemsFromGroup((Group) containerItem, includeChildren, hvType, replicationJobType);
            } else {
                alerter.l7warn(logPrefixOptions, "services.job.ict.unsupported.container", containerItem.getName(), sourceContainer.getSourceVid());
                return null;
            }
        }
        List<VirtualMachine> replicas = new ArrayList<>(candidates.size());
        for (Object candidate : candidates) {
            if (candidate instanceof VirtualMachine && ((VirtualMachine) candidate).getHvType() == hvType) {
                replicas.add((VirtualMachine) candidate);
            }
        }
        return replicas;
    }

    /**
     * Whether the item sits, at any depth, under one of the excluded items.
     */
    private boolean hasExcludedParent(Identifiable item, List<String> excludedVids) {
        if (excludedVids.isEmpty() || !(item instanceof Hierarchical)) {
            return false;
        }
        Hierarchical parent = ((Hierarchical) item).getParent();
        for (int depth = 0; parent != null && depth < MAX_PARENT_DEPTH; depth++, parent = parent.getParent()) {
            if (excludedVids.contains(InventoryTypeService.toVid(parent))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The identifier of the disk, as component mappings keep it; null when the vid names no disk.
     */
    protected String getDiskIdentifier(String diskVid) {
        Object disk = diskVid == null ? null : InventoryUtils.get(gr, diskVid);
        return disk instanceof VmVirtualDisk ? ((VmVirtualDisk) disk).getDiskIdentifier() : null;
    }

    private String getNicIdentifier(String nicVid) {
        Object nic = nicVid == null ? null : InventoryUtils.get(gr, nicVid);
        return nic instanceof VmVirtualNic ? ((VmVirtualNic) nic).getNicIdentifier() : null;
    }

    /**
     * The highest position among the objects and containers; 0 when none has one, so that the
     * first new position is 1.
     */
    protected int getMaxPosition(List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects) {
        int lastPosition = 0;
        if (sourceObjects != null) {
            for (SourceObject sourceObject : sourceObjects) {
                if (sourceObject.getPosition() != null && sourceObject.getPosition() > lastPosition) {
                    lastPosition = sourceObject.getPosition();
                }
            }
        }
        if (sourceContainers != null) {
            for (SourceContainer sourceContainer : sourceContainers) {
                Integer position = sourceContainer instanceof JobContainer ? ((JobContainer) sourceContainer).getPosition() : null;
                if (position != null && position > lastPosition) {
                    lastPosition = position;
                }
            }
        }
        return lastPosition;
    }

    /**
     * The objects by their source vids: all of them when the container is null, else those under
     * the container (matched by its source vid). Where two objects share a source vid, the first
     * wins.
     */
    protected Map<String, SourceObject> getSourceVidToSourceObjectMapping(List<? extends SourceObject> sourceObjects, SourceContainer sourceContainer) {
        Map<String, SourceObject> mapping = new LinkedHashMap<>();
        if (sourceObjects != null) {
            for (SourceObject sourceObject : sourceObjects) {
                if (sourceObject.getSourceVid() != null && (sourceContainer == null || sourceObject.isSameParent(sourceContainer))) {
                    mapping.putIfAbsent(sourceObject.getSourceVid(), sourceObject);
                }
            }
        }
        return mapping;
    }

    /**
     * The targets of the objects and of their children.
     */
    protected Set<String> getTargetVidSet(List<? extends SourceObject> sourceObjects) {
        Set<String> targetVids = new HashSet<>();
        if (sourceObjects != null) {
            for (SourceObject sourceObject : sourceObjects) {
                if (sourceObject.getTargetVid() != null && !sourceObject.getTargetVid().isEmpty()) {
                    targetVids.add(sourceObject.getTargetVid());
                }
                List<ChildJobObject> children = sourceObject.getChildren();
                if (children != null) {
                    for (ChildJobObject child : children) {
                        if (child.getTargetVid() != null && !child.getTargetVid().isEmpty()) {
                            targetVids.add(child.getTargetVid());
                        }
                    }
                }
            }
        }
        return targetVids;
    }

    /**
     * Whether the container stands for the policy of the parent rather than an inventory item.
     */
    protected boolean isPolicyContainer(String sourceVid) {
        return sourceVid != null && InventoryUtils.is(ResourceConstants.TYPE.VIRTUAL_CONTAINER, sourceVid);
    }

    /**
     * The items that the policy of the job or action selects now, inaccessible ones included; empty
     * when it has no policy.
     */
    @SuppressWarnings("unchecked")
    protected <T> List<T> collectObjectsByPolicyRuleGroup(Identifiable sourceParent) throws Exception {
        PolicyRuleGroup policyRuleGroup;
        Job.TYPE jobType;
        SiteRecoveryAction.TYPE actionType = null;
        if (sourceParent instanceof Job) {
            policyRuleGroup = ((Job) sourceParent).getPolicyRuleGroup();
            jobType = ((Job) sourceParent).getType();
        } else if (sourceParent instanceof SiteRecoveryAction) {
            policyRuleGroup = ((SiteRecoveryAction) sourceParent).getPolicyRuleGroup();
            actionType = ((SiteRecoveryAction) sourceParent).getType();
            jobType = ictOperationUtilityService.getJob(sourceParent).getType();
        } else {
            throw new FeatureNotSupportedException("unsupported source parent: " + sourceParent);
        }
        List<T> items = new ArrayList<>();
        if (policyRuleGroup == null || policyRuleGroup.getPolicyRules() == null || policyRuleGroup.getPolicyRules().isEmpty()) {
            return items;
        }
        String[] vids = policyService.collectObjectByPolicy(new CollectObjectByPolicyRequest()
                .setPolicyRuleGroup(policyRuleGroup)
                .setHvType(ictOperationUtilityService.getHvType(sourceParent))
                .setJobType(jobType)
                .setActionType(actionType)
                .setRunOnIct(true));
        for (String vid : vids) {
            Object item = InventoryUtils.get(gr, vid);
            if (item != null) {
                items.add((T) item);
            }
        }
        return items;
    }

    /**
     * Whether the item is the target of one of the objects (a replica of the job itself, say), which
     * is then not added as a source.
     */
    protected boolean isBeingUsedAsTarget(String sourceVid, Set<String> targetVidSet, Options logPrefixOptions, String name) {
        if (targetVidSet.contains(sourceVid)) {
            alerter.l7info(logPrefixOptions, "services.job.ict.cannot.add.being.used.as.target", name, sourceVid);
            return true;
        }
        return false;
    }

    /**
     * Whether the VM is a temporary one that screenshot verification booted.
     */
    protected boolean isVmTempForScreenshotVerification(String vmName) {
        return vmName != null && vmName.endsWith(SCREENSHOT_VERIFICATION_VM_NAME_SUFFIX);
    }

    /**
     * For a VM found under the source container whose object is already in the job: an object
     * selected on its own stays so, and an object under a container of the job that still holds the
     * VM stays there. Otherwise (its container lost the VM, or belongs to another job the object was
     * taken from) the object moves under the source container at the position. False when there is
     * no object, so that the VM is handled as a new one.
     */
    protected boolean handleExistingSourceObjectMoveToAnotherSourceContainer(SourceObject existingSourceObject, Job job, VirtualMachine vm,
                                                                            Identifiable sourceLu, SourceContainer sourceContainer, int position) {
        if (existingSourceObject == null) {
            return false;
        }
        SourceContainer previousContainer = existingSourceObject.getParentContainer();
        if (previousContainer == null || isSameContainer(previousContainer, sourceContainer)) {
            return true;
        }
        if (isContainerOf(job, previousContainer) && isUnderContainer(vm, previousContainer)) {
            return true;
        }
        moveSourceObject(existingSourceObject, sourceContainer, position, vm.getName(), Options.prefixedBy(job));
        return true;
    }

    private void moveSourceObject(SourceObject sourceObject, SourceContainer sourceContainer, int position, String name, Options logPrefixOptions) {
        SourceContainer previousContainer = sourceObject.getParentContainer();
        sourceObject.setParentContainer(sourceContainer);
        sourceObject.setPosition(position);
        alerter.l7info(logPrefixOptions, "services.ict.move.ict5", name, sourceObject.getSourceVid(),
                previousContainer == null ? null : previousContainer.getSourceVid(), sourceContainer.getSourceVid());
        countAppliedChange();
    }

    private static boolean isSameContainer(SourceContainer one, SourceContainer other) {
        return one == other || one.getId() != null && one.getId().equals(other.getId());
    }

    /**
     * Whether the container belongs to the job or to one of its actions.
     */
    private static boolean isContainerOf(Job job, SourceContainer sourceContainer) {
        for (SourceContainer jobContainer : job.getContainers()) {
            if (isSameContainer(jobContainer, sourceContainer)) {
                return true;
            }
        }
        for (SiteRecoveryAction action : job.getActions()) {
            if (action.getContainers() != null) {
                for (SourceContainer actionContainer : action.getContainers()) {
                    if (isSameContainer(actionContainer, sourceContainer)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the item of the container is one of the parents of the VM. A policy container holds
     * no item, and gives way to any container the VM sits under.
     */
    private boolean isUnderContainer(VirtualMachine vm, SourceContainer sourceContainer) {
        String containerVid = sourceContainer.getSourceVid();
        if (containerVid == null || isPolicyContainer(containerVid)) {
            return false;
        }
        Hierarchical parent = vm.getParent();
        for (int depth = 0; parent != null && depth < MAX_PARENT_DEPTH; depth++, parent = parent.getParent()) {
            if (containerVid.equals(InventoryTypeService.toVid(parent))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the item of one source container now sits under the item of another (a host moved into
     * a selected cluster, say), the objects of the inner container move to the outer one and the
     * inner container is dropped, with an alarm.
     */
    protected void handleSourceLuMoveUnderAnotherSourceLu(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
                                                          List<? extends SourceObject> sourceObjects) throws Exception {
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
        for (Iterator<? extends SourceContainer> iterator = sourceContainers.iterator(); iterator.hasNext(); ) {
            SourceContainer innerContainer = iterator.next();
            if (innerContainer.getSourceVid() == null || isPolicyContainer(innerContainer.getSourceVid())) {
                continue;
            }
            Object innerLu = InventoryUtils.get(gr, innerContainer.getSourceVid());
            if (!(innerLu instanceof Hierarchical)) {
                continue;
            }
            SourceContainer outerContainer = findAncestorContainer(sourceContainers, innerContainer, (Hierarchical) innerLu);
            if (outerContainer == null) {
                continue;
            }
            Identifiable outerLu = InventoryUtils.get(gr, outerContainer.getSourceVid());
            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new HostSluMovedUnderClusterLuAlarm(job, (Identifiable) innerLu, outerLu));
            for (SourceObject sourceObject : sourceObjects) {
                if (sourceObject.getParentContainer() != null && sourceObject.isSameParent(innerContainer)) {
                    sourceObject.setParentContainer(outerContainer);
                }
            }
            iterator.remove();
            if (!(sourceParent instanceof Job)) {
                // action containers are not removed with their list
                gr.remove(innerContainer);
            }
            alerter.l7info(logPrefixOptions, "services.ict.merge.ict7", ((Identifiable) innerLu).getName(), innerContainer.getSourceVid(),
                    outerLu.getName(), outerContainer.getSourceVid());
            countAppliedChange();
        }
    }

    /**
     * The container, other than the given one, whose item is the nearest parent of the item.
     */
    private SourceContainer findAncestorContainer(List<? extends SourceContainer> sourceContainers, SourceContainer innerContainer, Hierarchical innerLu) {
        Hierarchical parent = innerLu.getParent();
        for (int depth = 0; parent != null && depth < MAX_PARENT_DEPTH; depth++, parent = parent.getParent()) {
            String parentVid = InventoryTypeService.toVid(parent);
            for (SourceContainer sourceContainer : sourceContainers) {
                if (sourceContainer != innerContainer && parentVid.equals(sourceContainer.getSourceVid())) {
                    return sourceContainer;
                }
            }
        }
        return null;
    }

    /**
     * Removes the objects whose item was found under none of the containers of the parent. Objects
     * selected on their own stay, and so do those of a container whose item is gone (the job's own
     * checks report it). Removed objects lose their execution steps and custom states.
     */
    protected void handleVmMovedOutOfSlu(Identifiable sourceParent, List<? extends SourceObject> sourceObjects) throws Exception {
        if (sourceObjects == null || sourceObjects.isEmpty()) {
            return;
        }
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
        for (SourceObject sourceObject : new ArrayList<>(sourceObjects)) {
            SourceContainer sourceContainer = sourceObject.getParentContainer();
            if (sourceContainer == null) {
                continue;
            }
            if (!isPolicyContainer(sourceContainer.getSourceVid()) && !InventoryUtils.exists(gr, sourceContainer.getSourceVid())) {
                continue;
            }
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            String name = sourceItem != null ? sourceItem.getName() : sourceObject.getName();
            if (sourceParent instanceof Job) {
                jobOperationUtilityService.cleanupCustomState(job, sourceObject);
                ((Job) sourceParent).getObjects().remove(sourceObject);
                jobExecutionStepService.removeByJobAndSource(job, sourceObject.getSourceVid());
            } else if (sourceParent instanceof SiteRecoveryAction) {
                SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
                jobOperationUtilityService.cleanupCustomState(action, sourceObject);
                action.getObjects().remove(sourceObject);
                gr.remove(sourceObject);
            } else {
                throw new FeatureNotSupportedException("unsupported source parent: " + sourceParent);
            }
            alerter.l7info(logPrefixOptions, "services.ict.remove.ict6", name, sourceObject.getSourceVid(), sourceContainer.getSourceVid());
            countAppliedChange();
        }
    }

    /**
     * Adds the object to the objects of the job or action.
     */
    protected void addSourceObjectToParent(Identifiable sourceParent, SourceObject sourceObject) {
        if (sourceParent instanceof Job) {
            ((Job) sourceParent).addObject((JobObject) sourceObject);
        } else if (sourceParent instanceof SiteRecoveryAction) {
            SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
            if (action.getObjects() == null) {
                action.setObjects(new ArrayList<>());
            }
            if (!action.getObjects().contains(sourceObject)) {
                action.getObjects().add((JobObject) sourceObject);
            }
        } else {
            throw new FeatureNotSupportedException("unsupported source parent: " + sourceParent);
        }
        countAppliedChange();
    }

    /**
     * The backup to map a VM that joined a backup job to: with mapNewSourceItem, a backup made from
     * that VM that no backup job targets yet, looked for first in the default repository and then
     * in the others. Gives the vid of the backup and of its repository, or null to make a new
     * backup in the default repository.
     */
    protected Pair<String, String> detectTargetVid(SourceContainer sourceContainer, VirtualMachine vm, String targetStorageVid,
                                                   boolean mapNewSourceItem, Options logPrefixOptions) {
        if (!mapNewSourceItem) {
            return null;
        }
        List<BackupRepository> repositories = new ArrayList<>();
        Object defaultRepository = targetStorageVid == null ? null : InventoryUtils.get(gr, targetStorageVid);
        if (defaultRepository instanceof BackupRepository) {
            repositories.add((BackupRepository) defaultRepository);
        }
        for (BackupRepository repository : gr.getAll(BackupRepository.class)) {
            if (!repositories.contains(repository)) {
                repositories.add(repository);
            }
        }
        for (BackupRepository repository : repositories) {
            List<BackupObject> backupObjects;
            try {
                backupObjects = backupObjectService.getByRepositoryAndHvType(repository, vm.getHvType());
            } catch (Exception e) {
                alerter.l7warn(logPrefixOptions, "services.job.ict.cannot.map.existing.backup", vm.getName(), repository.getName());
                alerter.error(e);
                continue;
            }
            for (BackupObject backupObject : backupObjects) {
                Savepoint lastSavepoint = backupObject.getLastSavepoint();
                if (Boolean.TRUE.equals(backupObject.isChild()) || lastSavepoint == null || !vm.isSourceItemCandidate(lastSavepoint)) {
                    continue;
                }
                String backupObjectVid = InventoryTypeService.toVid(backupObject);
                if (!jobService.collectJobObjectsByTargetVidList(new String[]{backupObjectVid}, Job.TYPE.BACKUP).isEmpty()) {
                    continue;
                }
                alerter.l7info(logPrefixOptions, "services.job.ict.map.existing.backup", vm.getName(), backupObject.getName(),
                        repository.getName(), sourceContainer.getSourceVid());
                return new ImmutablePair<>(backupObjectVid, InventoryTypeService.toVid(repository));
            }
        }
        return null;
    }

    /**
     * A new object for a backup under the container, made from its latest recovery point: its host,
     * storage, network and VM folder are the container's targets in that order (one that is missing
     * or blank gives none). The disks of the recovery point map to the storage, its NICs to the
     * network; without a network, or where it is skipped, they are left to the run's defaults.
     */
    protected SourceObject constructSourceObjectFromLastSavepoint(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                                  int position, String targetName, BackupObject bo) {
        String[] vids = getContainerTargets(sourceContainer);
        Savepoint savepoint = bo.getLastSavepoint();
        boolean mapNics = savepoint != null && vids[2] != null && !NetworkUtils.isSkipNetworkAdapter(vids[2]);
        return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, vids[0], vids[1], null, vids[2], vids[3],
                savepoint == null ? null : InventoryTypeService.toVidArray(savepoint.getVirtualDisks()),
                mapNics ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null, false, null, null);
    }

    /**
     * The targets of the container by index (host, storage, network, VM folder): one that is
     * missing or blank is null.
     */
    protected static String[] getContainerTargets(SourceContainer sourceContainer) {
        List<String> targets = sourceContainer.getTargetVid() == null ? Collections.emptyList() : sourceContainer.getTargetVid();
        String[] vids = new String[4];
        for (int i = 0; i < vids.length && i < targets.size(); i++) {
            vids[i] = targets.get(i) == null || targets.get(i).isEmpty() ? null : targets.get(i);
        }
        return vids;
    }

    /**
     * A new object for a replica that fails over where it is: no targets, disks or NICs.
     */
    protected SourceObject constructSourceObjectInPlace(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                        int position, String targetName) {
        return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, null, null, null, null, null, null,
                null, false, null, null);
    }

    /**
     * As the full form, with no target pool.
     */
    protected SourceObject constructSourceObjectForVm(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position,
                                                      String targetName, String targetLuVid, String targetStorageVid,
                                                      String targetStoragePath, String targetNetworkVid,
                                                      String targetVmFolderVid, String[] diskVids,
                                                      String[] nicVids, boolean appAwareEnabled,
                                                      String savepointVid, String targetVid) {
        return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, targetLuVid, targetStorageVid,
                targetStoragePath, targetNetworkVid, targetVmFolderVid, diskVids, nicVids, appAwareEnabled, savepointVid, targetVid, null);
    }

    /**
     * A new object of a job or action for a VM (or a backup of one) under the container, its target
     * settings applied at once. Each disk maps to the target storage (or, without one, the target
     * storage path) and each NIC to the target network.
     */
    protected SourceObject constructSourceObjectForVm(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position,
                                                      String targetName, String targetLuVid, String targetStorageVid,
                                                      String targetStoragePath, String targetNetworkVid,
                                                      String targetVmFolderVid, String[] diskVids,
                                                      String[] nicVids, boolean appAwareEnabled,
                                                      String savepointVid, String targetVid, String targetPoolVid) {
        JobObject jobObject = new JobObject();
        if (sourceParent instanceof Job) {
            jobObject.setJob((Job) sourceParent);
        } else if (!(sourceParent instanceof SiteRecoveryAction)) {
            throw new FeatureNotSupportedException("unsupported source parent: " + sourceParent);
        }
        jobObject.setParentContainer(sourceContainer);
        Identifiable sourceItem = InventoryUtils.get(gr, sourceVid);
        jobObject.setSourceVid(sourceVid)
                .setName(sourceItem != null ? sourceItem.getName() : null)
                .setPosition(position)
                .setFlags(0L)
                .setTargetName(targetName)
                .setTargetLuVid(targetLuVid)
                .setTargetStorageVid(targetStorageVid)
                .setTargetStoragePath(targetStoragePath)
                .setTargetVmFolderVid(targetVmFolderVid)
                .setTargetVmFolderCurrentVid(targetVmFolderVid)
                .setTargetPoolVid(targetPoolVid)
                .setTargetPoolCurrentVid(targetPoolVid)
                .setAppAwareEnabled(appAwareEnabled)
                .setExchangeLogTruncationEnabled(false)
                .setSqlLogTruncationEnabled(false)
                .setFileIndexingEnabled(false)
                .setFileSystemStructureEnabled(false)
                .setReipEnabled(false)
                .setSavepointVid(savepointVid)
                .setTargetVid(targetVid);
        if (diskVids != null) {
            for (String diskVid : diskVids) {
                jobObject.addNewComponentMapping(diskVid, ComponentMapping.MAPPING_TYPE.NORMAL, targetStorageVid,
                        targetStorageVid == null ? targetStoragePath : null, getDiskIdentifier(diskVid));
            }
        }
        if (nicVids != null) {
            for (String nicVid : nicVids) {
                jobObject.addNewComponentMapping(nicVid, ComponentMapping.MAPPING_TYPE.NORMAL, targetNetworkVid, null, getNicIdentifier(nicVid));
            }
        }
        // a new object has no target made yet: the settings are the ones applied
        jobObject.applyEditChanges();
        return jobObject;
    }
}
