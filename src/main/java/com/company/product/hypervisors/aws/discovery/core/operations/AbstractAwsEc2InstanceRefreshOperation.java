/*
 * Refreshes one EC2 instance against what is already stored. It builds a context of the stored
 * state for the instance: its zone, subnet and VPC, its region and that region's buckets, the
 * stored instance with its volumes, interfaces and tags, and the security groups found by uuid.
 * That context and the freshly discovered one go to DiscoveryUtils.compare. The insert part is
 * saved and the update part is passed to gr.detach, all inside one closure run by
 * gr.writeAndReturn, which yields the resulting instance. Tag inserts are serialized on a static
 * lock shared by every subclass instance in the JVM.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAwsEc2InstanceRefreshOperation extends AbstractAwsDiscoveryOperation {

    //****************************************************************************//
    //                        Autowired Fields
    //****************************************************************************//
    @Autowired
    protected RegionService regionService;

    @Autowired
    protected AvailabilityZoneService availabilityZoneService;

    @Autowired
    protected SubnetService subnetService;

    @Autowired
    protected Ec2InstanceService ec2InstanceService;

    @Autowired
    protected SecurityGroupService securityGroupService;

    /**
     * Private, unlike the services above: tagService is used only by saveNewTagsWithLocking and
     * amazonS3Service only for the bucket lookup in createInitialContext.
     */
    @Autowired
    private TagService tagService;

    @Autowired
    private AmazonS3Service amazonS3Service;

    //****************************************************************************//
    //                         Private Static
    //****************************************************************************//
    private static final Object LOCK_TAG = new Object();

    //****************************************************************************//
    //                               Methods
    //****************************************************************************//
    protected Ec2Instance updateInstance(final AwsDiscoveryItem di, final String regionUuid, final AwsDiscoveryContext context) throws Exception {
        Ec2Instance ec2Instance =
                gr.writeAndReturn(
                        new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                // createInitialContext receives the object returned by
                                // gr.reattach, not the parameter, so the stored-state lookups use
                                // localDi.
                                AwsDiscoveryItem localDi = gr.reattach(di);

                                AwsDiscoveryContext initialContext = createInitialContext(context, localDi, regionUuid);
                                // The incoming context is the first argument and the stored state
                                // the second; the insert and update contexts of the result drive
                                // the saves and the gr.detach calls below.
                                AwsComparedContext comparedContext = DiscoveryUtils.compare(context, initialContext);

                                // save new nodes first
                                saveData(comparedContext.getInsertContext());
                                // The update-context instance list is not among the lists passed
                                // to gr.detach, so the instance taken from it below can still be
                                // passed to gr.save.
                                detachUnnecessaryData(comparedContext.getUpdateContext());

                                Ec2Instance ec2Instance;

                                // if instance is present in update section, then save it and return, else, return instance from insert part
                                if (comparedContext.getUpdateContext().getEc2Instances().size() == 1) {
                                    ec2Instance = comparedContext.getUpdateContext().getEc2Instances().getFirst();
                                    gr.save(ec2Instance);
                                } else {
                                    ec2Instance = comparedContext.getInsertContext().getEc2Instances().getFirst();
                                }

                                // Unchecked cast; the generic T is bound by the caller of execute,
                                // and here it ends up assigned to Ec2Instance.
                                return (T) ec2Instance;
                            }
                        }
                );
        // The value is whatever the closure returned, as handed back by gr.writeAndReturn.
        return ec2Instance;
    }

    /**
     * Precondition: context holds at least one instance and only the first is used; its
     * availability zone must be non-null because it is dereferenced. Any service exception
     * propagates unchanged.
     */
    protected AwsDiscoveryContext createInitialContext(AwsDiscoveryContext context, AwsDiscoveryItem di, String regionUuid) throws AvailabilityZoneServiceException, RegionServiceException, SubnetServiceException, Ec2InstanceServiceException, SecurityGroupServiceException, AmazonS3BucketServiceException {
        List<Region> regions = new ArrayList<>();
        List<AvailabilityZone> availabilityZones = new ArrayList<>();
        List<SecurityGroup> securityGroups = new ArrayList<>();
        List<Ec2Instance> ec2Instances = new ArrayList<>();
        List<Vpc> vpcs = new ArrayList<>();
        List<Subnet> subnets = new ArrayList<>();
        List<Volume> volumes = new ArrayList<>();
        List<NetworkInterface> networkInterfaces = new ArrayList<>();
        List<KeyPair> keyPairs = new ArrayList<>();
        // Key pairs and replica AMIs are never filled here, so the stored-state context always
        // carries empty lists for them.
        List<Ami> replicaAmis = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();

        Ec2Instance ec2Instance = context.getEc2Instances().getFirst();
        AvailabilityZone availabilityZone = availabilityZoneService.getByUuid(ec2Instance.getAvailabilityZone().getUuid());

        // The subnet is optional. Without one, the subnet and VPC lists stay empty, while a found
        // subnet also contributes its own VPC.
        if (ec2Instance.getSubnet() != null) {
            Subnet subnet = subnetService.getByUuid(ec2Instance.getSubnet().getUuid());
            subnets.add(subnet);
            vpcs.add(subnet.getVpc());
        }

        // A null result means the instance is not stored yet; then the instance, volume, interface
        // and tag lists stay empty.
        Ec2Instance oldEc2Instance = ec2InstanceService.getByUuid(ec2Instance.getUuid());

        Region region = regionService.get(di, regionUuid);
        regions.add(region);
        availabilityZones.add(availabilityZone);

        // Buckets are looked up for the whole region, not filtered to this instance.
        List<Bucket> buckets = amazonS3Service.getByRegion(region);

        if (oldEc2Instance != null) {
            // Each collection is copied into a new ArrayList, so the context lists are separate
            // objects from the stored instance's collections.
            volumes = new ArrayList<>(oldEc2Instance.getVolumes());
            networkInterfaces = new ArrayList<>(oldEc2Instance.getNetworkInterfaces());
            tags = new ArrayList<>(oldEc2Instance.getTags());

            ec2Instances.add(oldEc2Instance);
        }

        // Only security groups that getByUuid finds are kept. A group that the instance references
        // but that is not yet stored is left out of the stored-state context.
        for (SecurityGroup securityGroup : ec2Instance.getSecurityGroups()) {
            SecurityGroup existingSg = securityGroupService.getByUuid(securityGroup.getUuid());

            if (existingSg != null) {
                securityGroups.add(existingSg);
            }
        }

        return new AwsDiscoveryContext()
                .setRegions(regions)
                .setEc2Instances(ec2Instances)
                .setVolumes(volumes)
                .setVpcs(vpcs)
                .setSubnets(subnets)
                .setAvailabilityZones(availabilityZones)
                .setSecurityGroups(securityGroups)
                .setNetworkInterfaces(networkInterfaces)
                .setKeyPairs(keyPairs)
                .setReplicaAmis(replicaAmis)
                .setTags(tags)
                .setBuckets(buckets);
    }

    /**
     * Tags are handled first, so every id-less tag in the insert context has an id before the
     * security groups, instances, volumes and network interfaces are passed to gr.save, in that
     * order.
     */
    private void saveData(AwsDiscoveryContext context) {
        saveNewTagsWithLocking(context.getTags());

        gr.save(context.getSecurityGroups());
        gr.save(context.getEc2Instances());
        gr.save(context.getVolumes());
        gr.save(context.getNetworkInterfaces());
    }

    /**
     * Lists in the update context are passed to gr.detach. This covers zones, regions, VPCs and
     * subnets, which saveData never saves, but not instances, key pairs, AMIs or buckets.
     */
    private void detachUnnecessaryData(AwsDiscoveryContext context) {
        gr.detach(context.getAvailabilityZones());
        gr.detach(context.getRegions());
        gr.detach(context.getTags());
        gr.detach(context.getVpcs());
        gr.detach(context.getSubnets());
        gr.detach(context.getSecurityGroups());
        gr.detach(context.getVolumes());
        gr.detach(context.getNetworkInterfaces());
    }

    /**
     * Only tags without an id are handled. The static lock serializes the lookup and insert per
     * uuid within this JVM, so two refreshes cannot both insert the same tag. If the lookup fails,
     * the error is rethrown and no tag is saved. The id of the stored row is then copied
     * onto the discovered tag.
     */
    private void saveNewTagsWithLocking(List<Tag> tags) {
        // Tags that already carry an id are skipped, so calling this twice on the same list does
        // no second lookup.
        for (Tag tag : tags) {
            if (tag.getId() == null) {
                // One lock is used for every uuid, so concurrent refreshes wait on each other for
                // any new tag, not only for the same one.
                synchronized (LOCK_TAG) {
                    Tag innerTag = null;
                    try {
                        innerTag = tagService.getByUuid(tag.getUuid());
                    } catch (TagServiceException e) {
                        throw new IllegalStateException(e);
                    }

                    if (innerTag == null) {
                        // The id is read from the object returned by gr.save, not from the tag
                        // passed in.
                        innerTag = gr.save(tag);
                    }

                    // Runs for both paths. An already stored tag gives its id to the discovered
                    // one, so the discovered tag ends up with the existing row's id instead of
                    // producing a second row.
                    tag.setId(innerTag.getId());
                }
            }
        }
    }
}
