/*
 * Removal support for an AWS discovery item, built on the hooks of AbstractRemoveOperation. canRun
 * collects everything that blocks removal: blocking jobs, transporter hosts, backup repositories
 * on the item's S3 buckets, the configured KMS key when backup encryption is on and the key
 * belongs to one of the item's regions, and a ransomware exclusion item. It reports removal as
 * allowed only when that list is empty. removeDiscoveryItemContents deletes the item's stored
 * inventory one region at a time, removing child records before their parents, and removes the
 * regions themselves last.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.services.KmsKeyService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("AwsRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<AwsDiscoveryItem> {

    @Autowired
    private RegionService regionService;

    @Autowired
    private VpcService vpcService;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    @Autowired
    private SubnetService subnetService;

    @Autowired
    private AvailabilityZoneService availabilityZoneService;

    @Autowired
    private SecurityGroupService securityGroupService;

    @Autowired
    private KeyPairService keyPairService;

    @Autowired
    private AmiService amiService;

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    @Autowired
    private NetworkMappingService networkMappingService;

    @Autowired
    private TagService tagService;

    @Autowired
    private AmazonS3Service amazonS3Service;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private KmsKeyService kmsKeyService;

    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Jobs are requested with the ALL filter, but only the blocking jobs from the response
            // count as dependents.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));

            List<Job> blockingJobs = response.getBlockingJobs();

            List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem) di);

            List<Bucket> buckets = amazonS3Service.getByDiscoveryItem((AwsDiscoveryItem) di);
            // Buckets are gathered first so that only backup repositories stored in this item's
            // buckets are counted as blocking.
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBuckets(buckets);

            // While backup encryption is enabled, the configured key is listed only when it
            // belongs to one of this item's regions.
            Boolean isUsedEncryption = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
            // The KMS key is loaded only when the encryption flag is true, and the flag defaults
            // to false when the setting is absent. When the flag is off, kmsKey stays null and the
            // region scan below is skipped.
            KmsKey kmsKey = isUsedEncryption ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null)) : null;

            // The initial capacity counts only jobs and hosts; the list grows as needed when
            // repositories, the key and the exclusion item are added.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);
            dependentItems.addAll(backupRepositories);
            if (kmsKey != null) {
                // Regions are scanned until one of them lists the configured key, and the break
                // adds the key only once. For example, if the key matches the first region, no
                // further regions are queried.
                for (Region region : regionService.get((AwsDiscoveryItem) di)) {
                    if (kmsKeyService.get(region).contains(kmsKey)) {
                        dependentItems.add(kmsKey);
                        break;
                    }
                }
            }

            // The exclusion lookup is keyed by the item's vid, and a non-null result counts as one
            // more dependent item.
            Identifiable dependentRansomwareExclusionItem = ransomwareExclusionItemService.getFakeDependentRansomwareExclusionObjectByDiVid(InventoryTypeService.toVid(di));
            if (dependentRansomwareExclusionItem != null) {
                dependentItems.add(dependentRansomwareExclusionItem);
            }

            // The second argument is left null. The third is true only when nothing was collected;
            // for example, a single blocking job makes it false.
            return new OperationCheckResponse(
                    dependentItems,
                    null,
                    dependentItems.isEmpty()
            );
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(AwsDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<Region> regions = regionService.get(discoveryItem);

            for (Region region : regions) {
                List<Ec2Instance> ec2Instances = ec2InstanceService.getByRegion(region);

                // Volumes and network interfaces are removed for each instance before the
                // instances themselves are removed.
                for (Ec2Instance ec2Instance : ec2Instances) {
                    gr.remove(volumeService.getByEc2Instance(ec2Instance));
                    gr.remove(networkInterfaceService.getByEc2Instance(ec2Instance));
                }

                gr.remove(ec2Instances);

                gr.remove(securityGroupService.getByRegion(region));

                gr.remove(availabilityZoneService.getByRegion(region));

                List<Vpc> vpcs = vpcService.getByRegion(region);
                // Subnets are fetched for all of the region's VPCs at once. Their network mappings
                // are cleared by vid before the subnets are removed, and the subnets go before the
                // VPCs.
                List<Subnet> subnetList = subnetService.getByVpc(vpcs);

                networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(subnetList));

                gr.remove(subnetList);
                gr.remove(vpcs);

                // The remaining records tied to the region are removed next: key pairs, AMIs,
                // tags, KMS keys and S3 buckets.
                gr.remove(keyPairService.getByRegion(region));

                gr.remove(amiService.getByRegion(region));

                gr.remove(tagService.getByRegion(region));

                gr.remove(kmsKeyService.get(region));

                gr.remove(amazonS3Service.getByRegion(region));
            }

            // Regions are removed only once every record tied to them in the loop is gone.
            gr.remove(regions);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
