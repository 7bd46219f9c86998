package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import org.springframework.stereotype.Component;

/**
 * Hyper-V checks of the source objects of backup, replication, flash boot and failback jobs: the source VM, the
 * repository a backup writes to, the disks of a replicated VM that its object does not map yet, the
 * protection support of the hypervisor items the VM sits on, and the backup that a flash boot boots.
 */
@Component("HypervCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }
            Job job = (Job) sourceObjectParent;
            SourceObject sourceObject = request.getSourceObject();
            List<CheckResult> checkResultList;
            switch (job.getType()) {
                case BACKUP:
                    checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkBackup(request.getReason(), request.getActivity(), response, sourceObject, job),
                            checkUnsupportedProtectionAlarm(request.getReason(), request.getActivity(), response, job, sourceObject));
                    break;
                case REPLICATION:
                    checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkNewDisks(request.getReason(), request.getActivity(), response, job, sourceObject),
                            checkUnsupportedProtectionAlarm(request.getReason(), request.getActivity(), response, job, sourceObject));
                    break;
                case FLASH_BOOT:
                    checkResultList = CollectionUtils.arl(
                            updateSourceBo(job, sourceObject.getSourceVid(), request.getActivity(), response),
                            checkRecovery(request.getReason(), request.getActivity(), response, sourceObject, job));
                    break;
                case REPLICA_FAILBACK:
                    // The source is the replica VM; its disks are not mapped by the job.
                    checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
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
