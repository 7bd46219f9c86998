package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractBackupCollectJobIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import org.springframework.stereotype.Component;

/**
 * Hyper-V checks of the source objects of backup, replication, flash boot and failback jobs and of
 * failover and failback actions: the source VM, the repository a backup writes to, the disks of a
 * replicated VM that its object does not map yet, the protection support of the hypervisor items the
 * VM sits on, and the backup that a flash boot boots or a replication from backups replicates.
 */
@Component("HypervCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractBackupCollectJobIctChangesOperation {

    public CollectJobIctChangesOperation() {
        super(true);
    }

    /**
     * The item of a failover or failback action is a replica VM, checked as that of a failover or failback job.
     */
    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        if (!(request.getSourceObjectParent() instanceof SiteRecoveryAction)) {
            return super.doCheckSourceObjectForIct(request);
        }
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            postprocessCheckResponse(response, CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response)));
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * A replication checks the disks of the source VM that its object does not map yet in place of
     * the repository; a flash boot, a recovery or a replication from backups checks the backup it boots, recovers or
     * replicates, a failback the replica VM.
     */
    @Override
    protected List<CheckResult> checkSourceObject(RunIctOnSourceObjectRequest request, RunIctOnSourceObjectResponse response,
            Job job, SourceObject sourceObject) throws Exception {
        if (job.getType() == Job.TYPE.FLASH_BOOT || job.getType() == Job.TYPE.RECOVERY_VMS
                || (job.getType() == Job.TYPE.REPLICATION && Boolean.TRUE.equals(job.getFromBackup()))) {
            return CollectionUtils.arl(
                    updateSourceBo(job, sourceObject.getSourceVid(), request.getActivity(), response),
                    checkRecovery(request.getReason(), request.getActivity(), response, sourceObject, job));
        }
        if (job.getType() == Job.TYPE.REPLICA_FAILBACK || job.getType() == Job.TYPE.REPLICA_FAILOVER) {
            // The source is the replica VM; its disks are not mapped by the job.
            return CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
        }
        if (job.getType() != Job.TYPE.REPLICATION) {
            return super.checkSourceObject(request, response, job, sourceObject);
        }
        return CollectionUtils.arl(
                updateSourceItem(toCheckRequest(request), response),
                checkNewDisks(request.getReason(), request.getActivity(), response, job, sourceObject),
                checkUnsupportedProtectionAlarm(request.getReason(), request.getActivity(), response, job, sourceObject));
    }

    /**
     * Reports each disk of the source VM that no mapping of the source object covers, for the apply
     * operation to map; a disk whose identifier a mapping carries is reported as remapped to it. A
     * job run applies no changes, so nothing is reported for it.
     */
    private CheckResult checkNewDisks(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            Job job, SourceObject sourceObject) throws Exception {
        Object item = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (IctService.REASON.JOB_RUN.equals(reason) || !(item instanceof VirtualMachine)) {
            return CheckResult.neutral();
        }
        Set<String> mappedVids = new HashSet<>();
        for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
            mappedVids.add(mapping.getSourceVid());
        }
        for (VirtualDisk disk : ((VirtualMachine) item).getVirtualDisks()) {
            if (mappedVids.contains(InventoryTypeService.toVid(disk))) {
                continue;
            }
            ComponentMapping identifierMapping = null;
            for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
                if (StringUtils.isNotBlank(disk.getDiskIdentifier()) && disk.getDiskIdentifier().equals(mapping.getSourceIdentifier())) {
                    identifierMapping = mapping;
                }
            }
            if (identifierMapping == null && ictOperationUtilityService.shouldSkipNewDisk()) {
                continue;
            }
            VmNewDiskAddedAlarm alarm = new VmNewDiskAddedAlarm(job, disk, (VirtualMachine) item, eventRenderingService.describe(activity, job.getHvType()));
            if (identifierMapping != null) {
                alarm.setRemapped(true).setExistingMapping(identifierMapping);
            }
            response.addToModification(alarm);
        }
        return CheckResult.neutral();
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return HypervConstants.TYPE.class;
    }
}
