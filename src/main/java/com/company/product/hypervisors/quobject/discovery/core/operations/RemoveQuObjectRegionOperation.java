/*
 * Decides whether a QuObject region can be removed by collecting what still depends on it. It
 * gathers the jobs that the job service reports as blocking for the region's inventory id, plus
 * the backup repositories built on any bucket stored under that region. Both lists are merged into
 * one response whose run flag is true only when nothing was found, and the response is tagged with
 * the region's discovery item.
 */
package com.company.product.hypervisors.quobject.discovery.core.operations;

import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectBucketService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveQuObjectRegionOperation {
    @Autowired
    private JobService jobService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private QuObjectBucketService quObjectBucketService;

    /**
     * Worked case: two blocking jobs and one repository on a bucket give three dependent items and
     * a response that forbids the run. A region with no blocking jobs and no buckets gives an
     * empty list, so the run is allowed. Any failure from the three services, runtime errors
     * included, is rethrown as HypervisorDiscoveryServiceException.
     */
    public OperationCheckResponse canRun(QuObjectRegion region) throws HypervisorDiscoveryServiceException {
        try {
            // The ALL filter asks for dependent jobs of every type, but only the blocking subset
            // taken on the next line counts against removal.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(InventoryTypeService.toVid(region), Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            List<QuObjectBucket> buckets = quObjectBucketService.getByRegion(region);
            List<BackupRepository> backupRepositories = backupRepositoryService.getByQuObjectBuckets(buckets);
            // The list is presized to the exact sum of both lists, so the two addAll calls fill it
            // without resizing.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + backupRepositories.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(backupRepositories);
            OperationCheckResponse operationCheckResponse = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            operationCheckResponse.setCheckedItem(region.getDiscoveryItem());
            return operationCheckResponse;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
