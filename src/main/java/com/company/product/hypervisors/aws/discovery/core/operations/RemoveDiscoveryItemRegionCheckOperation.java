/*
 * Checks whether a single AWS region can be removed. run gathers the blocking jobs for the
 * region's vid, the transporter hosts in the region and the backup repositories on its S3 buckets.
 * Through getKmsKeyInUse it also adds the configured backup-encryption KMS key when that key lives
 * in this region. The response allows removal only when nothing was found, and it records the
 * region as the checked item. getKmsKeyInUse returns null in every case where the key does not
 * match the region.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.services.KmsKeyService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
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
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("AwsRemoveDiscoveryItemRegionCheckOperation")
public class RemoveDiscoveryItemRegionCheckOperation {

    @Autowired
    private JobService jobService;

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    @Autowired
    private AmazonS3Service amazonS3Service;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private KmsKeyService kmsKeyService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public OperationCheckResponse run(Region region) throws HypervisorDiscoveryServiceException {
        try {
            // The job lookup uses the region's vid rather than the Region object.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(InventoryTypeService.toVid(region), Job.FILTER_TYPE.ALL));

            List<Job> blockingJobs = response.getBlockingJobs();

            List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByRegion(region);

            List<Bucket> buckets = amazonS3Service.getByRegion(region);
            // Only backup repositories stored in this region's buckets are counted as blocking.
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBuckets(buckets);

            KmsKey kmsKey = getKmsKeyInUse(region);

            // The initial capacity counts only jobs and hosts; the list grows when repositories
            // and the key are added.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);
            dependentItems.addAll(backupRepositories);
            if (kmsKey != null) {
                dependentItems.add(kmsKey);
            }

            OperationCheckResponse operationCheckResponse = new OperationCheckResponse(
                    dependentItems,
                    null,
                    dependentItems.isEmpty()
            );
            // The region is set on the response so that it names the region that was checked.
            operationCheckResponse.setCheckedItem(region);

            return operationCheckResponse;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Returns null without reading the key when the region or its id is null, or when encryption
     * is off (the flag defaults to false). Otherwise it loads the key by the configured id and
     * returns it only when the key's region id equals this region's id. For example, a region with
     * id 7 and a key in region 7 gives the key, while a key in region 9 or a key with no region
     * gives null.
     */
    public KmsKey getKmsKeyInUse(Region region) throws HypervisorDiscoveryServiceException {
        try {
            if ((region == null) || (region.getId() == null)
                    || !settingsService.getBooleanValue("user.manage.using.backup.encryption", false)) {
                return null;
            } else {
                Long kmsKeyId = settingsService.getLongValue("user.manage.kms.key", null);
                // A missing key-id setting yields null here, and kmsKeyService is then not called.
                KmsKey kmsKey = ((kmsKeyId == null) ? null : kmsKeyService.get(kmsKeyId));

                // By this point the first check has ruled out a null region.getId(), so equals
                // cannot throw. Comparing with equals checks the Long values themselves rather
                // than whether they are the same object.
                if ((kmsKey != null) && (kmsKey.getRegion() != null) && region.getId().equals(kmsKey.getRegion().getId())) {
                    return kmsKey;
                } else {
                    return null;
                }
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
