/*
 * Supplies VME-specific data to the shared job summary framework inherited from
 * AbstractJobSummaryIntegration. collect fills storage totals for recovery jobs, getSummaryInfo
 * builds a summary for a job object or a VME storage identified by its vid, and
 * getSourceObjectCount counts VMs and templates among a job's sources. Transporters are treated as
 * fixed per host and resolved through vmeTransporterHostService: the source transporter is the one
 * on the VM's host, and the target transporter is the one on the target host. collect and
 * getSummaryInfo wrap every failure in JobSummaryServiceException and run in read-only
 * transactions.
 */
package com.company.product.hypervisors.vme.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.job.summary.facade.dto.StorageSummaryDto;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostServiceException;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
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
public class VmeJobSummaryIntegration extends AbstractJobSummaryIntegration
{

    /**
     * Receives transporter lookup failures. These are logged here instead of propagated, and the
     * transporter id is left null.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    /**
     * Finds the transporter host on a given VME host. It is used for both the source and the
     * target transporter ids.
     */
    @Autowired
    private VmeTransporterHostService vmeTransporterHostService;
    /**
     * Used only by getSourceObjectCount, when the first source vid is not a VM.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Every failure, including the unsupported-type exception thrown by the switch itself, is
     * caught and rethrown as JobSummaryServiceException, so callers see one exception type.
     * noRollbackFor covers all Throwables, so such a failure does not mark the transaction for
     * rollback.
     */
    @Override
    @Transactional(readOnly=true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException
    {
        try
        {
            switch (job.getType())
            {
                case RECOVERY_VMS:
                {
                    processStorageInfo(context, dto, job);
                    break;
                }
                case RECOVERY_VMS_FROM_TAPE:
                {
                    // Tape recoveries to a VM get storage info. Other tape recoveries leave dto
                    // untouched but still succeed.
                    if (job.isRecoveryTapeBackupToVm())
                    {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                }
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        }
        catch (Throwable t)
        {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Sums the marked capacity and disk count over all job objects. It also records in context the
     * target storage of each non-skipped virtual disk mapping. Example: objects reporting 10485760
     * KB with 2 disks and 5242880 KB with 1 disk give sourcesSize 15728640 and diskCount 3. A job
     * with no objects yields 0 and 0.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job)
    {
        long totalSizeKb = 0;
        int diskCount = 0;

        for (JobObject jobObject : job.getObjects())
        {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            totalSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
            // Only virtual disk mappings count here: other component kinds and skipped disks add
            // no storage to the context. The same target vid may be passed more than once when
            // several disks map to it.
            for (ComponentMapping cm : jobObject.getComponentMappings())
            {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()))
                {
                    if(!cm.isSkipped())
                    {
                        context.accountStorage(cm.getTargetCurrentVid());
                    }
                }
            }
        }
        dto.setSourcesSize(totalSizeKb).setDiskCount(diskCount);
    }

    @Override
    @Transactional(readOnly=true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException
    {
        try
        {
            // Splits the vid into its type name and numeric id, and the type name decides which
            // summary is built.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);

            // Generic resource types are tried first. A null result sends the type name to the VME
            // type lookup below.
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            Object dto;
            if(resourceNonHvType != null)
            {
                switch (resourceNonHvType)
                {
                    case JOB_OBJECT:

                        // A job object summary is given only when the container is a job, so a
                        // null or non-job container is rejected.
                        if(containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB,containerVid))
                        {
                            JobObject jo = InventoryUtils.getExisting(gr,vidInfo);
                            dto = createJobObjectSummary(jo, jeStepVid);
                        }
                        else
                        {
                            throw new FeatureNotSupportedException("request type is not supported");
                        }
                        break;
                    case JOB:
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            }
            else
            {
                // Enum valueOf throws IllegalArgumentException for a name outside the VME set, and
                // the catch below wraps it like any other failure.
                VmeConstants.TYPE resourceType = VmeConstants.TYPE.valueOf(vidInfo.getOne());
                switch (resourceType)
                {
                    case VME_STORAGE:
                        dto = createStorageSummary(resourceVid);
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }

            }
            return dto;
        }
        catch (Throwable t)
        {
            throw new JobSummaryServiceException(t);
        }

    }


    /**
     * Location is the host name when the storage has exactly one host. With no hosts, a null host
     * set or several hosts, it falls back to the cluster name. Example: one host gives that host's
     * name, and three hosts give the cluster name.
     */
    private Object createStorageSummary(String vid)
    {
        StorageSummaryDto dto = new StorageSummaryDto();

        VmeStorage storage = InventoryUtils.getExisting(gr,vid);
        Set<VmeHost> hosts = storage.getHosts();
        String location = hosts != null && hosts.size() == 1 ? hosts.iterator().next().getName() : storage.getCluster().getName();

        dto.setFree(storage.getFreeSpace()).setSize(storage.getCapacity()).setLocation(location).setType(storage.getType());
        return dto;
    }

    /**
     * Only VME virtual machines are accepted. Null or any other type fails, and the message names
     * the item's vid, or null. The VM's UUID is passed for both of the last two fields.
     */
    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem)
    {
        if(!(sourceItem instanceof VmeVirtualMachine))
        {
            throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
        }
        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(),
                ((VmeVirtualMachine) sourceItem).getUuid(), ((VmeVirtualMachine) sourceItem).getUuid());
    }

    /**
     * Every job type except REPLICA_FAILOVER is treated as using transporters.
     */
    @Override
    protected boolean isJobUsesTransporters(Job job)
    {
        return (job.getType() != Job.TYPE.REPLICA_FAILOVER);
    }

    /**
     * Both sides report fixed transporters, so the ids are resolved per item by the getFixed
     * methods below.
     */
    @Override
    protected boolean areSourceTransportersFixed(Job job)
    {
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job)
    {
        return true;
    }

    /**
     * Resolves the transporter on the VM's host. It returns null for a non-VM item, for a host
     * with no transporter, or when the lookup throws, and in that last case the error goes to
     * alerter instead of propagating.
     */
    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid)
    {
        if (sourceItem instanceof VmeVirtualMachine)
        {
            try {
                TransporterHost th = vmeTransporterHostService.getTransporterOnVmeHost(((VmeVirtualMachine) sourceItem).getHost());
                return (th == null) ? null: th.getId();
            } catch (VmeTransporterHostServiceException e) {
                alerter.error(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Follows the same rules as the source side, but the target item must itself be a VME host.
     */
    @Override
    protected Long getFixedTargetTransporterId(Identifiable targetLu)
    {
        if  (targetLu instanceof VmeHost)
        {
            try {
                TransporterHost th = vmeTransporterHostService.getTransporterOnVmeHost(((VmeHost)targetLu));
                return (th == null) ? null: th.getId();
            } catch (VmeTransporterHostServiceException e) {
                alerter.error(e);
                return null;
            }
        }
        return null;
    }

    //related to target summary
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject)
    {
        // Builds a target description from the job object's mappings alone: no vid, size 0,
        // unknown power state and no savepoint counts. The parent comes from targetLuVid, or from
        // targetStorageVid when that is null. With neither set, the parent name and vid stay null.
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType
                (jobObject.getComponentMappings());

        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);

        Identifiable mappedTarget = null;
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if(null != targetVid)
        {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }

        targetDto.setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0L) //TODO: what should be used
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName( (null == mappedTarget) ? null : mappedTarget.getName())
                .setParentVid((null == mappedTarget) ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0) //TODO: what should be used?
                .setLastSavepointTimestamp(null);//TODO: what should be used?

        return targetDto;
    }

    /**
     * When the target already exists, targetDto stays null and the shared service gets no prebuilt
     * target description.
     */
    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid)
    {
        MappedItemDto targetDto = null;
        // no target yet: describe it from the component mappings
        if(null == jobObject.getTargetVid())
        {
            targetDto = createMappedItemDtoForNew(jobObject);
        }
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    /**
     * Decides by the first vid only. If it is a VM, every vid is counted as a VM and there are no
     * templates. Otherwise backupService counts VMs and templates across the whole list. Example:
     * three VM vids give 3 and 0, and an empty source list gives 0 and 0.
     */
    @Override
    public SourceObjectCountDto getSourceObjectCount(Job job)
    {
        int vmCount = 0;
        int vmTemplateCount = 0;
        // Copied into a list so the first element can be read by index and the whole list passed
        // to countVmTypes.
        List<String> vidList = new ArrayList<>(jobService.getSourceVids(job));

        if (!vidList.isEmpty())
        {
            boolean listHasVms = InventoryTypeService.isVm(vidList.get(0));
            if (listHasVms)
            {
                vmCount = vidList.size();
            }
            else
            {
                CountVmTypesResponse response = backupService.countVmTypes(vidList);

                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            }
        }
        return new SourceObjectCountDto(vmCount, vmTemplateCount);
    }
}
