package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.emulation.plugin.aws.discovery.AwsDiscoveryEmulator;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * Refreshes an AWS account: discovers the regions that EC2 offers it and stores the difference to
 * the stored inventory; items gone from the account are kept, marked as not found. Outside
 * production mode the emulated discovery stores the account's inventory instead.
 */
@Component("AwsRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractAwsDiscoveryOperation {

    private static final int REGION_THREAD_COUNT = 4;

    private static final int OTHER_THREAD_COUNT = 4;

    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;
    @Autowired
    @Lazy
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    @Lazy
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Lazy
    private AwsDiscoveryEmulator awsDiscoveryEmulator;
    @Autowired
    private RegionService regionService;
    @Autowired
    private AvailabilityZoneService availabilityZoneService;
    @Autowired
    private VpcService vpcService;
    @Autowired
    private SubnetService subnetService;
    @Autowired
    private SecurityGroupService securityGroupService;
    @Autowired
    private KeyPairService keyPairService;
    @Autowired
    private TagService tagService;
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    @Autowired
    private VolumeService volumeService;
    @Autowired
    private NetworkInterfaceService networkInterfaceService;
    @Autowired
    private AmiService amiService;
    @Autowired
    private AmazonS3Service amazonS3Service;

    /**
     * Refreshes the account under an exclusive lock; a lock that cannot be taken is no failure
     * when skipOnLockFail is set. A failed refresh leaves the account inaccessible.
     */
    public void run(AwsDiscoveryItem di, boolean skipOnLockFail) throws AwsDiscoveryServiceException {
        LockResult lock = null;
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            refresh(di);
        } catch (Throwable t) {
            if (lock == null && t instanceof LockServiceException && skipOnLockFail) {
                return;
            }
            try {
                awsDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, true);
            } catch (Throwable t2) {
                alerter.error(t2);
            }
            throw new AwsDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Refreshes the account without taking its lock.
     */
    public void refresh(AwsDiscoveryItem di) throws Exception {
        if (!VersionService.isProductionMode()) {
            synchronized (awsDiscoveryEmulator) {
                awsDiscoveryEmulator.emulateRefresh(di);
            }
            return;
        }
        awsDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
        AwsDiscoveryItem local = gr.reattach(di);
        AwsDiscoveryContext discovered = DiscoveryServiceFactory.create().discover(local, getRegionIds(local),
                DatetimeUtils.getCurrentDatetime(), REGION_THREAD_COUNT, OTHER_THREAD_COUNT, hypervisorDiscoveryService, taskExecutorService,
                alerter, null);
        gr.write(() -> {
            AwsDiscoveryItem attached = gr.reattach(di);
            AwsComparedContext compared = DiscoveryUtils.compare(discovered, getStoredContext(attached));
            AwsDiscoveryContext insert = compared.getInsertContext();
            insert.getRegions().forEach(region -> region.setDiscoveryItem(attached));
            save(insert);
            save(compared.getUpdateContext());
            AwsDiscoveryContext delete = compared.getDeleteContext();
            for (List<? extends Hierarchical> items : lists(delete)) {
                items.forEach(item -> item.setCondition(Hierarchical.CONDITION.NOT_FOUND));
            }
            save(delete);
        });
        awsDiscoveryItemService.setState(di, Stateful.STATE.OK);
    }

    /**
     * The regions that EC2 offers the account, asked in the first region of its partition.
     */
    private List<String> getRegionIds(AwsDiscoveryItem di) {
        String firstRegion = di.getType() == AwsDiscoveryItem.TYPE.CHINA ? "cn-north-1" : "us-east-1";
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), firstRegion)) {
            List<String> regionIds = new ArrayList<>();
            ec2.describeRegions().regions().forEach(region -> regionIds.add(region.regionName()));
            return regionIds;
        }
    }

    /**
     * The inventory stored for the account, as the discovered one is laid out.
     */
    private AwsDiscoveryContext getStoredContext(AwsDiscoveryItem di) throws Exception {
        AwsDiscoveryContext stored = AwsDiscoveryContext.newEmpty();
        for (Region region : regionService.get(di)) {
            stored.getRegions().add(region);
            stored.getAvailabilityZones().addAll(availabilityZoneService.getByRegion(region));
            List<Vpc> vpcs = vpcService.getByRegion(region);
            stored.getVpcs().addAll(vpcs);
            stored.getSubnets().addAll(subnetService.getByVpc(vpcs));
            stored.getSecurityGroups().addAll(securityGroupService.getByRegion(region));
            stored.getKeyPairs().addAll(keyPairService.getByRegion(region));
            stored.getTags().addAll(tagService.getByRegion(region));
            for (Ec2Instance instance : ec2InstanceService.getByRegion(region)) {
                stored.getEc2Instances().add(instance);
                stored.getVolumes().addAll(volumeService.getByEc2Instance(instance));
                stored.getNetworkInterfaces().addAll(networkInterfaceService.getByEc2Instance(instance));
            }
            stored.getReplicaAmis().addAll(amiService.getByRegion(region));
            stored.getBuckets().addAll(amazonS3Service.getByRegion(region));
        }
        return stored;
    }

    /**
     * The lists of the context, parents before the items that refer to them.
     */
    private static List<List<? extends Hierarchical>> lists(AwsDiscoveryContext context) {
        return List.of(context.getRegions(), context.getAvailabilityZones(), context.getVpcs(), context.getSubnets(),
                context.getSecurityGroups(), context.getKeyPairs(), context.getTags(), context.getEc2Instances(), context.getVolumes(),
                context.getNetworkInterfaces(), context.getReplicaAmis(), context.getBuckets());
    }

    private void save(AwsDiscoveryContext context) {
        for (List<? extends Hierarchical> items : lists(context)) {
            items.forEach(gr::save);
        }
    }
}
