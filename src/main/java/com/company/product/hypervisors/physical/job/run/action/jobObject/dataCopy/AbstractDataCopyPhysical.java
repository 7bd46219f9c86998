package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Physical base for data-copy actions whose source is a physical machine or its backup.
 */
public abstract class AbstractDataCopyPhysical extends AbstractDataCopy {

    @Autowired
    protected PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Whether the copy failed because a disk of the machine is gone, in which case the machine has
     * been refreshed and the copy is worth running again. A stopped copy never is.
     */
    protected boolean detectInvalidDiskMappingError(Job job, SourceObjectInfo srcInfo, RunDataCopyResponse response) {
        boolean invalid = dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener());
        if (invalid) {
            alerter.l7info("physical.services.jobrunner.jo.action.disk.mapping.refreshed", job.getName(), srcInfo.getName());
        }
        return invalid;
    }

    /**
     * One mapping per disk, in the order of the disk mapping, each naming the datastore its disk
     * goes to. A disk mapped to no datastore goes to the job object's target datastore.
     */
    protected List<DiskMappingInfo> createListDiskMappingInfoFromDiskMapping(Map<String, String> vdiskMapping, JobObject jobObject) {
        String defaultTargetStorage = null;
        Datastore defaultDatastore = InventoryUtils.get(gr, jobObject.getTargetStorageVid());
        if (defaultDatastore != null) {
            defaultTargetStorage = defaultDatastore.getMorId();
        }
        List<DiskMappingInfo> listDisk = new ArrayList<>(vdiskMapping.size());
        for (Map.Entry<String, String> entry : vdiskMapping.entrySet()) {
            listDisk.add(new DiskMappingInfo().setTargetStorage(entry.getValue() != null ? entry.getValue() : defaultTargetStorage));
        }
        return listDisk;
    }
}
