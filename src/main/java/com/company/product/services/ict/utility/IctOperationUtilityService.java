/*
 * Shared helpers for ICT operations on jobs and site recovery actions. runIctOnJob and
 * runIctOnSiteRecoveryAction collect modifications with a collect operation and hand them to an
 * apply operation. The job path applies under an exclusive job lock and adds the applied-change
 * count to the request. checkDiskMappings and checkNicMappings compare a savepoint's disks and
 * NICs with the source object's component mappings: they remove matched entries from
 * mappingsToRemove and add new-disk or new-NIC alarms to the response. The remaining helpers
 * resolve the hypervisor type, owning job, log prefix and target storage for a parent that must be
 * a Job or a SiteRecoveryAction, and read the skip settings.
 */
package com.company.product.services.ict.utility;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.events.VmNewNicAddedAlarm;
import com.company.product.services.ict.events.VmNoMappedDisksRunAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class IctOperationUtilityService {

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;
    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected VolatileObjectService volatileObjectService;
    @Autowired
    protected LockService lockService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * The alerter parameter, not the field, receives the lock-denied message. Any Throwable from
     * collecting, locking or applying is wrapped in IctServiceException.
     */
    public void runIctOnJob(RunIctOnJobRequest request,
                            AbstractCollectIctChangesOperation collectJobIctChangesOperation,
                            AbstractApplyJobIctChangesOperation applyJobIctChangesOperation,
                            LockOwner lockOwner,
                            Alerter alerter) throws IctServiceException {
        try {
            // check job
            Job job = request.getJob();
            // Changes are collected before the lock is requested, so only the apply step runs
            // under the lock.
            CheckIctChangesResponse response = collectJobIctChangesOperation.checkJobForIct(job, request.getReason());
            LockResult lock = null;
            try {
                lock = lockService.lock(LockRequest.exclusive(job, lockOwner, true, 0, 0, LockingConstants.LOCK_REASON.APPLY_ICT));
                // When another activity holds the job, the request is flagged as skipped and
                // nothing is applied; the finally block below still calls unlock.
                if (lock.notGranted()) {
                    alerter.l7info("services.job.ict.cannot.lock", job.getName(), LockUtils.getBlockingActivity(lock, gr));
                    request.setSkippedDueToApplyLock(true);
                    return;
                }
                // Counting covers only the apply run. Ending it in finally adds the count to the
                // request even when apply throws.
                AbstractApplyJobIctChangesOperation.beginAppliedChangeCounting();
                try {
                    // save and apply change
                    applyJobIctChangesOperation.run(job, request.getReason(), response.getModifications());
                } finally {
                    request.addAppliedModifications(AbstractApplyJobIctChangesOperation.endAppliedChangeCounting());
                }
            } finally {
                // Runs on every exit after the lock call, including the skipped case.
                lockService.unlock(lock);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Same collect-then-apply flow for a site recovery action, but with no lock and no change
     * counting.
     */
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request,
                                           AbstractCollectIctChangesOperation collectJobIctChangesOperation,
                                           AbstractApplyJobIctChangesOperation applyJobIctChangesOperation) throws IctServiceException {
        try {
            SiteRecoveryAction action = request.getAction();
            CheckIctChangesResponse response = collectJobIctChangesOperation.checkSiteRecoveryActionForIct(action, request.getReason());
            applyJobIctChangesOperation.runOnSiteRecoveryAction(action, request.getReason(), response.getModifications());
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Walks the savepoint's disks and removes each disk's mapping from mappingsToRemove, so the
     * entries left afterwards belong to disks the savepoint no longer has. A disk without a
     * mapping gets a VmNewDiskAddedAlarm in the response, unless it has no identifier match and
     * the skip-new-disk setting is on. The result is NEUTRAL/NEUTRAL unless the reason is JOB_RUN
     * and no disk counts as valid. Example: one mapped but skipped disk plus one new disk dropped
     * by the setting gives FAIL with retry PROHIBITED.
     */
    public CheckResult checkDiskMappings(SourceObject sourceObject,
                                         Identifiable sourceObjectParent,
                                         Identifiable sourceObjectItem,
                                         Savepoint savepoint,
                                         EventConstants.ACTIVITY activity,
                                         IctService.REASON reason,
                                         Map<String, ComponentMapping> mappingsToRemove,
                                         RunIctOnSourceObjectResponse response) throws Exception {
        boolean hasValidDiskMappings = false;
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        CommonConstants.HvType hvType = getHvType(sourceObjectParent);
        Job job = getJob(sourceObjectParent);
        for (VmVirtualDisk vd : savepoint.getVirtualDisks()) {
            ComponentMapping mapping = mappingsToRemove.remove(InventoryTypeService.toVid(vd));
            if (mapping == null) {
                // An unmapped disk may still match an existing mapping by disk identifier; the
                // alarm then carries that mapping and is marked remapped.
                ComponentMapping identifierMapping = getIdentifierTargetStorageMapping(sourceObject, vd);
                if (identifierMapping == null && shouldSkipNewDisk()) {
                    continue;
                }
                VmNewDiskAddedAlarm alarm = new VmNewDiskAddedAlarm(job, vd, sourceObjectItem, eventRenderingService.describe(activity, hvType));
                if (identifierMapping != null) {
                    alarm.setRemapped(true).setExistingMapping(identifierMapping);
                }
                response.addToModification(alarm);
                // A new disk counts as valid whether or not it was remapped.
                hasValidDiskMappings = true;
            }
            // An existing mapping counts as valid only when it is not marked skipped.
            if (mapping != null && !mapping.isSkipped()) {
                hasValidDiskMappings = true;
            }
        }
        // Only job runs fail here; for any other reason, or when the savepoint has no disks
        // outside a job run, the result stays neutral.
        if (IctService.REASON.JOB_RUN.equals(reason) && !hasValidDiskMappings) {
            alerter.alarmError(EventConstants.SOURCE.ICT, new VmNoMappedDisksRunAlarm(job, sourceObjectItem, eventRenderingService.describe(activity, job.getHvType())));
            run = RunIctOnSourceObjectResponse.RUN.FAIL;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        }
        return new CheckResult(run, retry);
    }

    /**
     * Returns the first disk mapping whose resolved disk has the same disk identifier. When the
     * mapped disk is missing or differs, a mapping also matches if its stored source identifier is
     * non-blank and equal. Returns null when nothing matches.
     */
    private ComponentMapping getIdentifierTargetStorageMapping(SourceObject sourceObject, VmVirtualDisk disk) {
        List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();
        ComponentMapping existingIdentifierMapping = null;
        for (ComponentMapping mapping : mappings) {
            if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
                continue;
            }
            VmVirtualDisk mappingDisk = (VmVirtualDisk) InventoryUtils.get(gr, mapping.getSourceVid());
            if (mappingDisk != null && mappingDisk.getDiskIdentifier().equals(disk.getDiskIdentifier())) {
                existingIdentifierMapping = mapping;
                break;
            }
            if (existingIdentifierMapping == null && StringUtils.isNotBlank(mapping.getSourceIdentifier()) && mapping.getSourceIdentifier().equals(disk.getDiskIdentifier())) {
                existingIdentifierMapping = mapping;
                break;
            }
        }
        return existingIdentifierMapping;
    }

    /**
     * Same lookup for NICs, but it matches only through the resolved NIC's identifier, so a
     * mapping whose NIC no longer resolves is never matched.
     */
    private ComponentMapping getIdentifierTargetNetworkMapping(SourceObject sourceObject, VmVirtualNic nic) {
        List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();
        ComponentMapping existingIdentifierMapping = null;
        for (ComponentMapping mapping : mappings) {
            if (!InventoryTypeService.isVirtualNic(mapping.getSourceVid())) {
                continue;
            }
            VmVirtualNic mappingNic = (VmVirtualNic) InventoryUtils.get(gr, mapping.getSourceVid());
            if (mappingNic != null && mappingNic.getNicIdentifier().equals(nic.getNicIdentifier())) {
                existingIdentifierMapping = mapping;
                break;
            }
        }
        return existingIdentifierMapping;
    }

    /**
     * Works like checkDiskMappings for NICs, except that every unmapped NIC gets a
     * VmNewNicAddedAlarm, no skip setting applies and no verdict is returned.
     */
    public void checkNicMappings(SourceObject sourceObject,
                                 Identifiable sourceObjectParent,
                                 Identifiable sourceObjectItem,
                                 Savepoint savepoint,
                                 Map<String, ComponentMapping> mappingsToRemove,
                                 RunIctOnSourceObjectResponse response) throws Exception {
        Job job = getJob(sourceObjectParent);
        for (VmVirtualNic vn : savepoint.getVirtualNics()) {
            ComponentMapping mapping = mappingsToRemove.remove(InventoryTypeService.toVid(vn));
            if (mapping == null) {
                ComponentMapping identifierMapping = getIdentifierTargetNetworkMapping(sourceObject, vn);
                VmNewNicAddedAlarm alarm = new VmNewNicAddedAlarm(job, vn, sourceObjectItem, sourceObject.getTargetCurrentName());
                if (identifierMapping != null) {
                    alarm.setRemapped(true).setExistingMapping(identifierMapping);
                }
                response.addToModification(alarm);
            }
        }
    }

    /**
     * Picks a storage for a disk and returns null when diskVid is already mapped. Otherwise it
     * starts from the target storage and switches to any mapping target that is a Storage with
     * more free space. Mapping targets with an invalid vid, or that are not storages, are skipped.
     * Example: target storage with 100 free and mapped storages with 80 and 250 free gives the
     * storage with 250.
     */
    public Storage detectBestStorage(String diskVid, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        boolean alreadyExists = false;
        Storage bestStorage = (Storage) InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        long freeSpace = bestStorage == null ? 0 : bestStorage.getFreeSpace();
        Map<String, ComponentMapping> mappings = sourceObject.getComponentVidToMapping();
        if (mappings.containsKey(diskVid)) {
            alreadyExists = true;
        } else {
            for (ComponentMapping mapping : mappings.values()) {
                Object target = ValidationUtils.isValidVid(mapping.getTargetVid()) ? InventoryUtils.get(gr, mapping.getTargetVid()) : null;
                if (target == null || !(target instanceof Storage)) {
                    continue;
                }
                if (bestStorage == null || ((Storage) target).getFreeSpace() > freeSpace) {
                    bestStorage = (Storage) target;
                    freeSpace = ((Storage) target).getFreeSpace();
                }
            }
        }
        if (alreadyExists) {
            return null;
        }
        // With no target storage and no storage among the mappings, a warning is logged and null
        // is returned.
        if (bestStorage == null) {
            Identifiable sourceObjectItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            alerter.l7warn(createLogPrefixOptions(sourceObjectParent), "services.job.ict.fail.detect.target.storage", sourceObjectItem.getName());
        }
        return bestStorage;
    }

    /**
     * The single-element array lets the lambda passed to gr.read set the result. For a site
     * recovery action, the action is reattached and its job initialized inside the read so the
     * prefix can name both; any other parent type throws FeatureNotSupportedException.
     */
    public Options createLogPrefixOptions(Identifiable sourceParent) throws Exception {
        Options[] options = new Options[1];
        if (sourceParent instanceof Job) {
            options[0] = Options.prefixedBy((Job) sourceParent);
        } else if (sourceParent instanceof SiteRecoveryAction) {
            gr.read(() -> {
                SiteRecoveryAction action = gr.reattach((SiteRecoveryAction) sourceParent);
                gr.initialize(action.getJob());
                options[0] = Options.prefixedBy(action.getJob(), (SiteRecoveryAction) sourceParent);
            });
        } else {
            throw new FeatureNotSupportedException();
        }
        return options[0];
    }

    /**
     * Reads the type straight from the parent with no resolver read; any parent other than a Job
     * or a SiteRecoveryAction throws FeatureNotSupportedException.
     */
    public CommonConstants.HvType getHvType(Identifiable sourceParent) {
        if (sourceParent instanceof Job) {
            return ((Job) sourceParent).getHvType();
        } else if (sourceParent instanceof SiteRecoveryAction) {
            return ((SiteRecoveryAction) sourceParent).getHvType();
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * A Job parent is returned as is, while a site recovery action's job is reattached and
     * initialized inside gr.read before it is returned. Any other type throws
     * FeatureNotSupportedException.
     */
    public Job getJob(Identifiable sourceParent) throws Exception {
        Job[] job = new Job[1];
        if (sourceParent instanceof Job) {
            job[0] = (Job) sourceParent;
        } else if (sourceParent instanceof SiteRecoveryAction) {
            gr.read(() -> {
                SiteRecoveryAction action = gr.reattach((SiteRecoveryAction) sourceParent);
                gr.initialize(action.getJob());
                job[0] = action.getJob();
            });
        } else {
            throw new FeatureNotSupportedException();
        }
        return job[0];
    }

    /**
     * Passes false as the default for the setting and logs an info line each time it returns true.
     */
    public boolean shouldSkipNewDisk() {
        boolean value = settingsService.getBooleanValue("system.job.ict.skip.new.disk", false);
        if (value) {
            alerter.l7info("services.job.ict.skip.new.disk");
        }
        return value;
    }

    /**
     * Same pattern for the skip-new-source-item setting.
     */
    public boolean shouldSkipNewSourceItem() {
        boolean value = settingsService.getBooleanValue("system.job.ict.skip.new.source.item", false);
        if (value) {
            alerter.l7info("services.job.ict.skip.new.source.item");
        }
        return value;
    }

}
