package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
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

/**
 * Removes an Azure storage account with its blob containers.
 */
@Component("AzureRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<AzureDiscoveryItem> {

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Removal is allowed only when no job depends on the account and no backup repository lives in
     * its containers; those dependents are returned as the reason.
     */
    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            GetDependentJobsResponse response =
                    jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            List<BackupRepository> backupRepositories =
                    backupRepositoryService.getByBlobContainers(getContainers((AzureDiscoveryItem) di));

            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + backupRepositories.size());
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

    @Override
    protected void removeDiscoveryItemContents(AzureDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.remove(getContainers(discoveryItem));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    private List<AzureBlobContainer> getContainers(AzureDiscoveryItem di) {
        return gr.getMultipleByAttribute(AzureBlobContainer.class, null, "discoveryItem", di);
    }
}
