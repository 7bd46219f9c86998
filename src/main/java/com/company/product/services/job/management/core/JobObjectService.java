/*
 * Changes job objects, their runtime info, component mappings and the related job options inside
 * transactional methods that roll back on any Throwable. Most methods first reattach the passed
 * entity through the resolver and work on the returned instance. They save each changed entity and
 * wrap any failure in JobObjectServiceException or JobServiceException. Work specific to a
 * hypervisor is dispatched to the JobManagementIntegration registered for the job's hypervisor
 * type.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job Object service used as an entry point to modify JobObject and hide possible initialization operations (like
 * reattach on the server side).
 *
 */
@Service
public class JobObjectService
{
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * The status is written to the runtime info of the reattached instance, not of the object the
     * caller passed in.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void updateJobObjectRuntimeStatus(JobObject jobObject, JobObjectRuntimeInfo.STATUS status) throws JobObjectServiceException
    {
        try {
            jobObject = gr.reattach(jobObject);

            JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
            runtimeInfo.setStatus(status);
            gr.save(runtimeInfo);
        } catch (Exception e) {
            throw new JobObjectServiceException(e);
        }
    }

    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void updateIsolatedNetworkIdentifier(JobObject jobObject, @N String networkIdentifier) throws JobObjectServiceException
    {
        try {
            jobObject = gr.reattach(jobObject);

            JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
            runtimeInfo.setIsolatedNetworkIdentifier(networkIdentifier);
            gr.save(runtimeInfo);
        } catch (Exception e) {
            throw new JobObjectServiceException(e);
        }
    }

    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void updateTargetNetworkVid(JobObject jobObject, @N String targetNetworkVid) throws JobObjectServiceException
    {
        try {
            jobObject = gr.reattach(jobObject);

            jobObject.getComponentMappings().forEach(componentMapping -> {
                // Only mappings whose source vid is a virtual NIC get the new target network; disk
                // and other mappings are left as they were.
                if (InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())) {
                    componentMapping.setTargetNetworkVid(targetNetworkVid);
                    gr.save(componentMapping);
                }
            });

        } catch (Exception e) {
            throw new JobObjectServiceException(e);
        }
    }

    /**
     * Not transactional. The job of the reattached object is passed to gr.initialize before it is
     * returned, and any Throwable becomes a JobServiceException.
     */
    public Job getJob(JobObject jobObject) throws JobServiceException
    {
        try {
            jobObject = gr.reattach(jobObject);
            gr.initialize(jobObject.getJob());
            return jobObject.getJob();
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void updateOriginalLocation(JobObject jobObject) throws JobObjectServiceException
    {
        try {
            // The reattach, the integration call and the save all run inside one gr.write block.
            // The integration updates the original location from the last savepoint, given the job
            // type and the reattached object.
            gr.write(() -> {
                JobObject jobObjectUpdate = gr.reattach(jobObject);
                JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(jobObjectUpdate.getJob().getHvType());
                integration.updateOriginalLocationByLastSavepoint(jobObjectUpdate.getJob().getType(), jobObjectUpdate);
                gr.save(jobObjectUpdate);
            });
        } catch (Exception e) {
            throw new JobObjectServiceException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void updateJobObject(SourceObject sourceObject, VirtualMachine virtualMachine) throws JobServiceException
    {
        try {
            // The source vid is first pointed at the given VM. The VM's current disk list is then
            // used to remap each disk mapping by name.
            sourceObject = gr.reattach(sourceObject);
            sourceObject.setSourceVid(InventoryTypeService.toVid(virtualMachine));

            virtualMachine = gr.reattach(virtualMachine);
            List<? extends VmVirtualDisk> virtualDisks = virtualMachine.getVirtualDisks();

            for (ComponentMapping jcm : sourceObject.getComponentMappings()) {
                updateJobObjectComponentMapping(jcm, virtualDisks);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void setLogTruncationsDisabled(SourceObject sourceObject) throws JobServiceException
    {
        try {
            String sourceVid = sourceObject.getSourceVid();
            // The job object is looked up by its sourceVid attribute, not by reattaching the
            // argument. Exchange and SQL log truncation are both disabled and their credentials
            // cleared. The owning job's options are also set to NONE for both, which affects every
            // object of that job.
            JobObject jobObject = gr.getSingleByAttribute(JobObject.class, null, new Object[] { "sourceVid", sourceVid });

            jobObject.setExchangeLogTruncationEnabled(false).
                setExchangeLogTruncationCredentialVid(null).
                setSqlLogTruncationEnabled(false).
                setSqlLogTruncationCredentialVid(null);
            gr.save(jobObject);

            Job jo = jobObject.getJob();
            JobOptions jobOptions = jo.getJobOptions();
            jobOptions.setExchangeLogTruncationMode(JobOptions.LOG_TRUNCATION_MODE.NONE).
                setSqlLogTruncationMode(JobOptions.LOG_TRUNCATION_MODE.NONE);
            gr.save(jobOptions);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Non-disk mappings are skipped. A disk mapping is matched against the active disks by name,
     * ignoring case, so "Hard disk 1" matches "hard disk 1". If several active disks share that
     * name, the last match wins. A mapping with no match keeps its old vid and component.
     */
    private void updateJobObjectComponentMapping(ComponentMapping jcm, List<? extends VmVirtualDisk> virtualDisks)
    {
        if (InventoryTypeService.isVirtualDisk(jcm.getSourceVid())) {
            VmVirtualDisk vd = InventoryUtils.getExisting(gr, jcm.getSourceVid());
            for (VmVirtualDisk activeDisk : virtualDisks) {
                if (activeDisk.getName().equalsIgnoreCase(vd.getName())) {
                    jcm.setSourceVid(InventoryTypeService.toVid(activeDisk));
                    jcm.setSourceComponent(activeDisk);
                    alerter.l7info("services.job.object.update.disk.mapping", InventoryTypeService.toVid(activeDisk));
                }
            }
        }
    }
}
