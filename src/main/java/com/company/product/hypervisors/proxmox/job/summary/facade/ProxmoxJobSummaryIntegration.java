/*
 * Fills in job summaries for Proxmox jobs and answers per-resource summary requests. For recovery,
 * flash boot, replication and replica failover/failback jobs, collect adds up source disk size and
 * disk count and records in the shared SummaryContext which storages the job writes to.
 * getSummaryInfo splits a resource vid into its type and id and returns either a job object
 * summary or a storage summary. Transporter lookups are fixed: each one is the transporter on the
 * Proxmox host involved. The resolver gr, jobObjectSummaryService and jobService are not declared
 * here, so they come from AbstractJobSummaryIntegration.
 */
package com.company.product.hypervisors.proxmox.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.job.summary.facade.dto.StorageSummaryDto;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProxmoxJobSummaryIntegration extends AbstractJobSummaryIntegration {
    /**
     * Transporter lookup failures are logged here so that the two getFixed…TransporterId methods
     * can return null instead of throwing.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private BackupService backupService;

    /**
     * Every failure, including the FeatureNotSupportedException for other job types, reaches the
     * caller as a JobSummaryServiceException. The transaction is read-only, and noRollbackFor
     * keeps that wrapped failure from rolling the transaction back.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            switch (job.getType()) {
                case RECOVERY_VMS:
                case FLASH_BOOT:
                case REPLICATION:
                case REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // Tape recovery jobs are summarized only when they recover a tape backup to a
                    // VM. Any other tape recovery returns without error and leaves dto unchanged.
                    if (!job.isRecoveryTapeBackupToVm())
                        return;
                    processStorageInfo(context, dto, job);
                    break;
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * containerVid and jeStepVid may be null. Generic, non-hypervisor resource types are tried
     * first, and only when the type string is not one of them is it read as a Proxmox type.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            Object dto = null;
            Pair<String, Long> vidInfo;

            vidInfo = InventoryTypeService.fromVid(resourceVid);
            // getByValue gives null for a type string that is not a generic resource type, and
            // that null sends the request to the hypervisor branch.
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());

            if (resourceNonHvType != null) {
                switch (resourceNonHvType) {
                    // non hypervisor related resources
                    case JOB_OBJECT:
                        // A job object summary is allowed only inside a job. A null container or
                        // one of another type is rejected.
                        if (containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid))
                            throw new FeatureNotSupportedException("request type is not supported");

                        JobObject jo = (JobObject) InventoryUtils.getExisting(gr, vidInfo);
                        dto = createJobObjectSummary(jo, jeStepVid);
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            } else {
                // hypervisor related resources
                ProxmoxConstants.TYPE resourceType = ProxmoxConstants.TYPE.valueOf(vidInfo.getOne());

                switch (resourceType) {
                    case PROXMOX_STORAGE:
                        dto = createStorageSummary(resourceVid);
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            }

            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Only VMs are accepted. The VM UUID fills both of the last two constructor arguments. A null
     * item is rejected with "null" in the message, so no NullPointerException is thrown.
     */
    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        ListJobSavepointsResponse.JobObjectInfo ret = null;
        if (sourceItem instanceof VirtualMachine) {
            ret = new ListJobSavepointsResponse.JobObjectInfo(
                    InventoryTypeService.toVid(sourceItem),
                    sourceItem.getName(),
                    ((VirtualMachine) sourceItem).getUuid(),
                    ((VirtualMachine) sourceItem).getUuid());
        } else {
            throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
        }
        return ret;
    }

    /**
     * The location is the name of the storage's parent in the inventory. The storage object must
     * also implement Hierarchical, and its parent must implement Identifiable, or the casts fail.
     */
    private Object createStorageSummary(String vid) {
        StorageSummaryDto dto = new StorageSummaryDto();
        Storage storage = (Storage) InventoryUtils.getExisting(gr, vid);
        Hierarchical parent = ((Hierarchical) storage).getParent();
        dto.setFree(storage.getFreeSpace())
                .setSize(storage.getCapacity())
                .setLocation(((Identifiable) parent).getName());
        return dto;
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // Replica failover does not move data through transporters, and every other job type does.
        return job.getType() != Job.TYPE.REPLICA_FAILOVER;
    }

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }

    /**
     * targetStorageCurrentVid is not used, because the source transporter depends only on the VM's
     * host. A non-VM item gives null, and so does a failed lookup, which is logged.
     */
    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        if (sourceItem instanceof VirtualMachine) {
            try {
                return proxmoxTransporterHostService.getTransporterIdOnProxmoxHost(((VirtualMachine) sourceItem).getHost());
            } catch (ProxmoxTransporterHostServiceException e) {
                alerter.error(e);
            }
        }
        return null;
    }

    @Override
    protected Long getFixedTargetTransporterId(Identifiable targetLu) {
        // Only a ProxmoxHost target resolves to a transporter. Any other target, or a lookup
        // error, gives null.
        if (targetLu instanceof ProxmoxHost) {
            try {
                return proxmoxTransporterHostService.getTransporterIdOnProxmoxHost(((ProxmoxHost) targetLu));
            } catch (ProxmoxTransporterHostServiceException e) {
                alerter.error(e);
            }
        }
        return null;
    }

    /**
     * Describes a target VM that does not exist yet. It has no vid, a size of 0, an UNKNOWN power
     * state and no savepoints, and only its name, mapped networks and storages, and parent come
     * from the job object.
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);
        Identifiable mappedTarget = null;
        // The target LU is preferred over the target storage as the parent. For example, if both
        // are set, the parent name is the LU's name, and if neither is set, the parent name and
        // vid stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if (null != targetVid)
            mappedTarget = (Identifiable) InventoryUtils.get(gr, targetVid);

        targetDto
                .setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);

        return targetDto;
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;

        // A placeholder target is built only when there is no target vid. When the target already
        // exists, null is passed and the shared service fills in the target details.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }

        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }


    /**
     * Adds up capacity and disk count from each job object's marked components. For example,
     * objects with 1048576 KB on 2 disks and 524288 KB on 1 disk give a sourcesSize of 1572864 and
     * a diskCount of 3.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        long totalSizeKb = 0;
        int diskCount = 0;
        GetMarkedComponentsInfoResponse response;
        VirtualMachine targetItem;
        for (JobObject jobObject : job.getObjects()) {
            response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            totalSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
            // When the job restores to the original location, the source VM is the one written to,
            // so its disks decide which storages are accounted.
            if (job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
                VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());
                accountUsedStorage(context, jobObject, replicaVm);
            } else {
                // If this lookup gives null, as with a target not yet created, accountUsedStorage
                // falls back to the job object's disk mappings.
                targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
                accountUsedStorage(context, jobObject, targetItem);
            }
        }
        dto.setSourcesSize(totalSizeKb).setDiskCount(diskCount);

    }

    /**
     * When the VM exists, the storage of each of its virtual disks is accounted. Otherwise each
     * disk mapping that is not skipped accounts its target storage, and non-disk mappings are
     * ignored. Several disks on one storage lead to one accountStorage call each.
     */
    private void accountUsedStorage(SummaryContext context, JobObject jobObject, @N VirtualMachine targetItem) {
        if (targetItem == null) {
            for (ComponentMapping cm : jobObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    if (cm.isSkipped()) {
                        // the disk is skipped so no storage object is taken.
                    } else {
                        context.accountStorage(cm.getTargetCurrentVid());
                    }
                }
            }
        } else {
            for (VirtualDisk vd : targetItem.getVirtualDisks()) {
                context.accountStorage(InventoryTypeService.toVid(vd.getStorage()));
            }
        }
    }

    /**
     * An empty source list gives zero VMs and zero templates.
     */
    @Override
    public SourceObjectCountDto getSourceObjectCount(Job job) {
        int vmCount = 0;
        int vmTemplateCount = 0;
        List<String> vidList = new ArrayList<>(jobService.getSourceVids(job));

        if (!vidList.isEmpty()) {
            // The type of the first vid decides for the whole list. VM vids are counted through
            // the VM service, and any other vids are counted through the backup service.
            boolean listHasVms = InventoryTypeService.isVm(vidList.get(0));
            if (listHasVms) {
                CountVmTypesResponse response = virtualMachineService.countVmTypes(vidList);
                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            } else {
                com.company.product.services.backup.core.call.CountVmTypesResponse response = backupService.countVmTypes(vidList);
                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            }
        }

        return new SourceObjectCountDto(vmCount, vmTemplateCount);
    }
}
