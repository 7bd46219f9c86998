/*
 * Removes a QuObject discovery item. canRun gathers the jobs that block removal and the backup
 * repositories built on the item's buckets, and reports whether there are none.
 * removeDiscoveryItemContents deletes the item's buckets and then its regions; refresh also calls
 * it when the first discovery of a new item fails. Both methods wrap any failure in
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.quobject.discovery.core.operations;

import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectBucketService;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectRegionService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveQuObjectDiscoveryItemOperation
        extends AbstractRemoveOperation<QuObjectDiscoveryItem> {

    @Autowired private QuObjectRegionService quObjectRegionService;

    @Autowired private QuObjectBucketService quObjectBucketService;

    @Autowired private BackupRepositoryService backupRepositoryService;

    /**
     * The dependents list joins blocking jobs and backup repositories, and the third constructor
     * argument is true only when that list is empty. For example, one blocking job and no
     * repositories gives a list of one and false.
     */
    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            GetDependentJobsResponse response =
                    jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));

            List<Job> blockingJobs = response.getBlockingJobs();

            List<QuObjectBucket> buckets =
                    quObjectBucketService.getByDiscoveryItem((QuObjectDiscoveryItem) di);

            List<BackupRepository> backupRepositories =
                    backupRepositoryService.getByQuObjectBuckets(buckets);

            List<Identifiable> dependentItems =
                    new ArrayList<>(blockingJobs.size() + backupRepositories.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(backupRepositories);

            OperationCheckResponse operationCheckResponse =
                    new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            operationCheckResponse.setCheckedItem(di);
            return operationCheckResponse;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Buckets, which each refer to a region, are removed before the regions.
     */
    @Override
    protected void removeDiscoveryItemContents(QuObjectDiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        try {
            List<QuObjectRegion> regions = quObjectRegionService.get(discoveryItem);
            List<QuObjectBucket> buckets = quObjectBucketService.getByDiscoveryItem(discoveryItem);

            gr.remove(buckets);
            gr.remove(regions);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
