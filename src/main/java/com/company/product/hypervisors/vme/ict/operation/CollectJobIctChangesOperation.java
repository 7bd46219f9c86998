/*
 * Runs pre-run checks for VME job source objects and merges their verdicts into one
 * RunIctOnSourceObjectResponse. doCheckSourceObjectForIct picks a list of checks by job type, and
 * each check returns a CheckResult holding a run and a retry verdict. The inherited
 * postprocessCheckResponse then combines the list into the response. The checks shown here act
 * only when the reason is JOB_RUN and the response run is still NEUTRAL. They read inventory
 * through gr, raise alarms or warnings through alerter, and may add flags to the shared response.
 * Of them, only checkStorage can turn run to FAIL.
 */
package com.company.product.hypervisors.vme.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct33;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, so any lookup by name must use this string rather than
 * the default derived from the class name.
 */
@Component(value = "VmeCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Used only by collectSourceStorages, to list the storages of the source VM's cluster.
     */
    @Autowired
    private VmeDiscoveryDao dao;

    /**
     * Used only by checkSourceVm, to find volatile objects still attached to the source VM.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Accepts only sources whose parent is a Job; any other parent, and any job type not listed in
     * the switch, ends in FeatureNotSupportedException, which the catch below wraps.
     */
    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;
            List<CheckResult> checkResultList;
            // Java evaluates the arl arguments left to right, so each check sees whatever earlier
            // checks already wrote into the response. Reordering them can change which checks pass
            // their run == NEUTRAL guard.
            switch (job.getType()) {
                // Backup checks the storages the VM's own disks sit on (isSource true); the
                // recovery cases instead check the target storages chosen in the job object.
                case BACKUP:
                    checkResultList = CollectionUtils.arl(
                        this.updateSourceItem(this.toCheckRequest(request), response),
                        this.checkSourceVm(request.getReason(), response, sourceObjectParent, request.getSourceObject()),
                        this.checkBackup(request.getReason(), request.getActivity(), response, request.getSourceObject(), job),
                        this.checkStorage(request.getReason(), request.getActivity(), response, job, request.getSourceObject(), true),
                        this.checkUnsupportedProtectionAlarm(request.getReason(), request.getActivity(), response, sourceObjectParent, request.getSourceObject())
                    );
                    break;
                case RECOVERY_VMS:
                    checkResultList = CollectionUtils.arl(
                        this.updateSourceBo(job, request.getSourceObject().getSourceVid(), request.getActivity(), response),
                        this.checkRecovery(request.getReason(), request.getActivity(), response, request.getSourceObject(), job),
                        this.checkStorage(request.getReason(), request.getActivity(), response, job, request.getSourceObject(), false),
                        this.checkGroup(request.getReason(), request.getActivity(), response, job, request.getSourceObject())
                    );
                    break;
                // Tape recovery runs only the target storage check, with no group or source-item
                // checks.
                case RECOVERY_VMS_FROM_TAPE:
                    checkResultList = CollectionUtils.arl(
                        this.checkStorage(request.getReason(), request.getActivity(), response, job, request.getSourceObject(), false)
                    );
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            // Folds the collected run/retry verdicts into the response; this must come after every
            // check has run.
            this.postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Never changes run or retry; it only flags the response and logs a warning when the source VM
     * still owns leftover volatile objects of the four requested types.
     */
    private CheckResult checkSourceVm(IctService.REASON reason, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            // A VM no longer in inventory is skipped without a flag.
            VmeVirtualMachine sourceVm = InventoryUtils.get(this.gr, sourceObject.getSourceVid());

            Options logPrefixOptions = this.ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
            if (sourceVm != null) {
                GetVolatileObjectsRequest voRequest = new GetVolatileObjectsRequest()
                    .setParent(sourceVm)
                    .setParentIdentifier(sourceVm.getPluginIdentifier())
                    .setObjectTypes(CollectionUtils.arl(new HasTypeId[]{VmeConstants.TYPE.VME_CHECKPOINT,
                                                        VmeConstants.TYPE.VME_DISK,
                                                        VmeConstants.TYPE.VME_VM_STATE_POWERED_ON,
                                                        VmeConstants.TYPE.VME_BACKUP_SESSION}));
                List<VolatileObjectShortInfo> voDump = this.volatileObjectService.getParentVolatileObjectInfo(voRequest);
                // A single returned entry is enough to set SOURCE_VOLATILE_PRESENT; all entries
                // are logged in one warning, joined by CRLF.
                if (!voDump.isEmpty()) {
                    response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_PRESENT);
                    this.alerter.l7warn(logPrefixOptions, "vme.services.job.ict.vm.volatiles", new Object[]{StringUtils.join(voDump, "\r\n")});
                }
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Raises a warning alarm (EventIct33 with GROUP) when the job object's target group exists but
     * is inaccessible; the returned verdict is always NEUTRAL, so it does not block the run.
     */
    private CheckResult checkGroup(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable sourceItem = InventoryUtils.get(this.gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
                Job job = this.ictOperationUtilityService.getJob(sourceObjectParent);

                String vid = ((JobObject) sourceObject).getTargetGroupVid();
                VmeGroup group = InventoryUtils.get(this.gr, vid);
                // A group missing from inventory raises no alarm; only one that is present and
                // inaccessible does.
                if (group != null && !group.isAccessible()) {
                    CommonConstants.HvType hvType = this.ictOperationUtilityService.getHvType(sourceObjectParent);
                    JobTypeDescriptor jobTypeDescriptor = this.eventRenderingService.describe(activity, hvType);
                    this.alerter.alarmWarning(EventConstants.SOURCE.ICT, new EventIct33(job, sourceItem, jobTypeDescriptor, EventIct33.GROUP));
                }
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Collects the source or target storages, records each unavailable one by vid, and if any are
     * found sets run to FAIL and raises one error alarm per storage.
     */
    private CheckResult checkStorage(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject, boolean isSource) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable sourceItem = InventoryUtils.get(this.gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
                Set<Storage> storageSet = isSource ? this.collectSourceStorages(sourceItem) : this.collectTargetStorages(sourceObject);
                // For source checks this set stays empty, so checkOnlineState is always false and
                // only the accessibility test in findNotAvailableItem applies.
                Set<Long> usedTargetIds = isSource ? new HashSet<>() : this.usedTargetStorageIds(sourceObject);
                // Keyed by vid, so a storage reached through several paths produces only one
                // alarm.
                Map<String/*vid*/, NotAvailableItemInfo> unavailableStorageMap = new HashMap<>();
                for (Storage storage : storageSet) {
                    // The online/active test applies only to a VmeStorage whose id is among the
                    // targets actually used, not to every collected storage.
                    boolean checkOnlineState = (storage instanceof VmeStorage) && usedTargetIds.contains(storage.getId());
                    NotAvailableItemInfo luInfo = this.findNotAvailableItem(storage, checkOnlineState);
                    if (luInfo != null) {
                        unavailableStorageMap.put(InventoryTypeService.toVid(storage), luInfo);
                    }
                }
                if (!unavailableStorageMap.isEmpty()) {
                    Job job = this.ictOperationUtilityService.getJob(sourceObjectParent);
                    // Retry stays NEUTRAL: a FAIL here does not ask for a retry.
                    run = RunIctOnSourceObjectResponse.RUN.FAIL;
                    retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
                    CommonConstants.HvType hvType = this.ictOperationUtilityService.getHvType(sourceObjectParent);
                    JobTypeDescriptor jobTypeDescriptor = this.eventRenderingService.describe(activity, hvType);
                    for (NotAvailableItemInfo luInfo : unavailableStorageMap.values()) {
                        this.alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(job, sourceItem, luInfo, jobTypeDescriptor));
                    }
                }
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Returns null when the storage counts as available. Case 1: it is inaccessible while its
     * parent is accessible, so the inherited whatParentIsNotAccessible describes it. Case 2: the
     * online check is requested, and an accessible VmeStorage is reported INACCESSIBLE when online
     * is explicitly FALSE or it is not active. A null online value counts as online; for example,
     * online null with active true gives null.
     */
    NotAvailableItemInfo findNotAvailableItem(Storage storage, boolean checkOnlineState) {
        if (this.isInaccessible(storage)) {
            return this.whatParentIsNotAccessible((Hierarchical) storage);
        } else if (checkOnlineState && (storage instanceof VmeStorage) && storage.isAccessible()) {
            VmeStorage datastore = (VmeStorage) storage;
            if (Boolean.FALSE.equals(datastore.getOnline()) || !datastore.isActive()) {
                return new NotAvailableItemInfo(datastore, Hierarchical.CONDITION.INACCESSIBLE);
            }
        }
        return null;
    }

    /**
     * True only when the storage itself is inaccessible but its parent is accessible; a storage
     * whose parent is also inaccessible is not caught here. A null storage gives false.
     */
    private boolean isInaccessible(Storage storage) {
        return (storage != null) && !storage.isAccessible() && ((Hierarchical) storage).getParent().isAccessible();
    }

    /**
     * Matches the VM's disk storage names against storages of the VM's cluster. Non-VM items, VMs
     * with no storage names, and VMs with no cluster id all yield an empty set, so nothing is
     * checked.
     */
    private Set<Storage> collectSourceStorages(Identifiable sourceItem) {
        Set<Storage> storageSet = new HashSet<>();
        if (sourceItem instanceof VmeVirtualMachine) {
            VmeVirtualMachine sourceVm = (VmeVirtualMachine) sourceItem;
            Collection<String> diskStorageNames = sourceVm.getStorages();
            if (!diskStorageNames.isEmpty() && sourceVm.getClusterId() != null) {
                for (VmeStorage storage : this.dao.listStoragesByCluster(sourceVm.getClusterId())) {
                    // Matching is by name only, so every cluster storage with a listed name is
                    // added.
                    if (diskStorageNames.contains(storage.getName())) {
                        storageSet.add(storage);
                    }
                }
            }
        }
        return storageSet;
    }

    /**
     * Includes the default target and the targets of every mapping whose source is an existing
     * virtual disk, skipped mappings included. This set can therefore be wider than
     * usedTargetStorageIds, which drives only the online test. Vids that do not resolve to a
     * VmeStorage are dropped by addStorage.
     */
    private Set<Storage> collectTargetStorages(SourceObject sourceObject) {
        Set<Storage> storageSet = new HashSet<>();

        // default target storage
        this.addStorage(storageSet, sourceObject.getTargetStorageVid());

        // all other target datastores
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            String sourceVid = cm.getSourceVid();
            if (InventoryTypeService.isVirtualDisk(sourceVid) && InventoryUtils.exists(this.gr, sourceVid)) {
                this.addStorage(storageSet, cm.getTargetVid());
            }
        }
        return storageSet;
    }

    /**
     * Plugs inventory lookups into the static helper, then turns the resulting vids into ids,
     * keeping only those that resolve to a VmeStorage.
     */
    private Set<Long> usedTargetStorageIds(SourceObject sourceObject) {
        Set<String> vids = usedTargetStorageVids(
            sourceObject.getTargetStorageVid(),
            sourceObject.getComponentMappings(),
            vid -> InventoryTypeService.isVirtualDisk(vid) && InventoryUtils.exists(this.gr, vid),
            vid -> InventoryUtils.exists(this.gr, vid)
        );
        Set<Long> ids = new HashSet<>();
        for (String vid : vids) {
            Identifiable item = InventoryUtils.get(this.gr, vid);
            if (item instanceof VmeStorage) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    /**
     * Returns the set of vids of datastores that are actually referenced as target storages.
     *
     * Skipped mappings are ignored. The default {@code targetStorageVid} is included when no
     * mapping exists for any existing virtual disk, or when a non-skipped disk mapping has a
     * missing or non-existing target.
     */
    static Set<String> usedTargetStorageVids(
        String defaultStorageVid,
        Collection<? extends ComponentMapping> mappings,
        Predicate<String> isExistingDisk,
        Predicate<String> isExistingStorage
    ) {
        // Keeps insertion order: mapping targets first, the default last.
        Set<String> vids = new LinkedHashSet<>();
        // Set for any mapping whose source is an existing disk, skipped or not. If every disk
        // mapping is skipped, the result is empty, not the default.
        boolean hasDiskMapping = false;
        boolean usesDefault = false;
        // Null mappings behave like no mappings, which yields just the default.
        if (null != mappings) {
            for (ComponentMapping cm : mappings) {
                if (!isExistingDisk.test(cm.getSourceVid())) {
                    continue;
                }
                hasDiskMapping = true;
                if (cm.isSkipped()) {
                    continue;
                }
                String targetVid = cm.getTargetVid();
                // Example: disk A skipped, disk B mapped to existing s2, and disk C with a null
                // target give {s2, default}, because C falls back to the default.
                if (null != targetVid && isExistingStorage.test(targetVid)) {
                    vids.add(targetVid);
                } else {
                    usesDefault = true;
                }
            }
        }
        // A null default is never added, even when a disk falls back to it.
        if ((!hasDiskMapping || usesDefault) && null != defaultStorageVid) {
            vids.add(defaultStorageVid);
        }
        return vids;
    }

    /**
     * Adds the item only if the vid resolves to a VmeStorage; anything else is silently ignored.
     */
    private void addStorage(Set<Storage> storageSet, String vid) {
        Identifiable item = InventoryUtils.get(this.gr, vid);
        if (item instanceof VmeStorage) {
            storageSet.add((VmeStorage) item);
        }
    }

    /**
     * Gives the base class VmeConstants.TYPE as the enum class of the types valid for this
     * operation.
     */
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return VmeConstants.TYPE.class;
    }

}
