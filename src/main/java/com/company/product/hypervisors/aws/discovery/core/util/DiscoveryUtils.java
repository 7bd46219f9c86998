package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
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
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.joda.time.DateTime;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.GroupIdentifier;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterface;
import software.amazon.awssdk.services.ec2.model.InstanceTypeInfo;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Reads the inventory of an AWS account from EC2 and S3 into discovery contexts, and compares a
 * discovered context with the stored one.
 *
 * <p>Every discovered item gets a uuid made of the account id, the region and its AWS id, so the
 * same item of two accounts or regions never matches. Discovered items point to their parents
 * through objects holding only the parent's uuid; compare resolves them to stored entities.</p>
 */
public final class DiscoveryUtils {

    /**
     * The image tag holding the uuid of the replica an AMI belongs to.
     */
    public static final String REPLICA_UUID_TAG = "ReplicaUuid";

    private static final String NAME_TAG = "Name";

    private static final String UUID_SEPARATOR = ":";

    private static final long GB = 1024L * 1024L * 1024L;

    private DiscoveryUtils() {
    }

    /**
     * The uuid of an item of the account: account id, region and the item's AWS id.
     */
    public static String toUuid(AwsDiscoveryItem di, String regionUuid, String id) {
        return di.getId() + UUID_SEPARATOR + regionUuid + UUID_SEPARATOR + id;
    }

    private static Ec2Client ec2(AwsDiscoveryItem di, String regionId) {
        return AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), regionId);
    }

    private static String nameTag(List<software.amazon.awssdk.services.ec2.model.Tag> tags) {
        return tags == null ? null : tags.stream().filter(t -> NAME_TAG.equals(t.key()))
                .map(software.amazon.awssdk.services.ec2.model.Tag::value).findFirst().orElse(null);
    }

    private static String nameOr(String name, String id) {
        return name == null || name.isEmpty() ? id : name;
    }

    private static <T extends Hierarchical> T normal(T item) {
        item.setCondition(Hierarchical.CONDITION.NORMAL);
        return item;
    }

    //****************************************************************************//
    //                              Discovery
    //****************************************************************************//

    /**
     * Discovers the given regions of the account, up to regionThreadCount of them at once. Progress
     * is reported to the discovery item as regions finish.
     */
    public static AwsDiscoveryContext discover(final AwsDiscoveryItem di,
                                               final List<String> discoveryRegions,
                                               final DateTime timestamp,
                                               final Integer regionThreadCount,
                                               final Integer otherThreadCount,
                                               final HypervisorDiscoveryService hypervisorDiscoveryService,
                                               final TaskExecutorService taskExecutorService,
                                               final Alerter alerter,
                                               final ProgressListener pl)
            throws HypervisorDiscoveryServiceException {
        AwsDiscoveryContext result = AwsDiscoveryContext.newEmpty();
        int threads = Math.max(1, regionThreadCount == null ? 1 : regionThreadCount);
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            List<Future<AwsDiscoveryContext>> futures = new ArrayList<>();
            for (String regionId : discoveryRegions) {
                futures.add(executor.submit(() -> discoverRegion(di, regionId, timestamp)));
            }
            int done = 0;
            for (Future<AwsDiscoveryContext> future : futures) {
                if (pl != null && pl.isStopped()) {
                    break;
                }
                merge(result, future.get());
                done++;
                hypervisorDiscoveryService.setProgress(di, done * 100 / futures.size());
            }
            result.setBuckets(discoverBuckets(di, timestamp, result.getRegions()));
            return result;
        } catch (HypervisorDiscoveryServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        } finally {
            executor.shutdownNow();
        }
    }

    private static void merge(AwsDiscoveryContext target, AwsDiscoveryContext source) {
        target.getRegions().addAll(source.getRegions());
        target.getAvailabilityZones().addAll(source.getAvailabilityZones());
        target.getVpcs().addAll(source.getVpcs());
        target.getSubnets().addAll(source.getSubnets());
        target.getSecurityGroups().addAll(source.getSecurityGroups());
        target.getEc2Instances().addAll(source.getEc2Instances());
        target.getVolumes().addAll(source.getVolumes());
        target.getNetworkInterfaces().addAll(source.getNetworkInterfaces());
        target.getKeyPairs().addAll(source.getKeyPairs());
        target.getReplicaAmis().addAll(source.getReplicaAmis());
        target.getTags().addAll(source.getTags());
    }

    private static AwsDiscoveryContext discoverRegion(AwsDiscoveryItem di, String regionId, DateTime timestamp) {
        AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();
        context.getRegions().add(normal(new Region().setDiscoveryItem(di).setUuid(regionId).setName(regionId)
                .setAdded(timestamp).setUpdated(timestamp)));
        try (Ec2Client ec2 = ec2(di, regionId)) {
            ec2.describeAvailabilityZones().availabilityZones().forEach(zone -> context.getAvailabilityZones().add(
                    normal(new AvailabilityZone().setUuid(toUuid(di, regionId, zone.zoneName())).setName(zone.zoneName())
                            .setState(zone.stateAsString()).setRegion(new Region().setUuid(regionId))
                            .setAdded(timestamp).setUpdated(timestamp))));
            ec2.describeVpcsPaginator().vpcs().forEach(vpc -> context.getVpcs().add(toVpc(di, regionId, vpc, timestamp)));
            ec2.describeSubnetsPaginator().subnets().forEach(subnet -> context.getSubnets().add(toSubnet(di, regionId, subnet, timestamp)));
            ec2.describeSecurityGroupsPaginator().securityGroups().forEach(group -> context.getSecurityGroups().add(
                    normal(new SecurityGroup().setUuid(toUuid(di, regionId, group.groupId())).setGroupId(group.groupId())
                            .setName(group.groupName()).setDescription(group.description())
                            .setRegion(new Region().setUuid(regionId))
                            .setVpc(group.vpcId() == null ? null : new Vpc().setUuid(toUuid(di, regionId, group.vpcId())))
                            .setAdded(timestamp).setUpdated(timestamp))));
            ec2.describeKeyPairs().keyPairs().forEach(keyPair -> context.getKeyPairs().add(
                    normal(new KeyPair().setUuid(toUuid(di, regionId, keyPair.keyName())).setName(keyPair.keyName())
                            .setFingerprint(keyPair.keyFingerprint()).setRegion(new Region().setUuid(regionId))
                            .setAdded(timestamp).setUpdated(timestamp))));
            discoverInstances(ec2, di, regionId, timestamp, context, null);
            ec2.describeImagesPaginator(r -> r.owners("self").filters(Filter.builder().name("tag-key").values(REPLICA_UUID_TAG).build()))
                    .images().forEach(image -> context.getReplicaAmis().add(toAmi(di, regionId, image, timestamp)));
        }
        return context;
    }

    private static Vpc toVpc(AwsDiscoveryItem di, String regionId, software.amazon.awssdk.services.ec2.model.Vpc vpc, DateTime timestamp) {
        return normal(new Vpc().setUuid(toUuid(di, regionId, vpc.vpcId())).setVpcId(vpc.vpcId())
                .setName(nameOr(nameTag(vpc.tags()), vpc.vpcId())).setCidrBlock(vpc.cidrBlock())
                .setInstanceTenancy(vpc.instanceTenancyAsString()).setCreatedByProduct(false)
                .setRegion(new Region().setUuid(regionId)).setAdded(timestamp).setUpdated(timestamp));
    }

    private static Subnet toSubnet(AwsDiscoveryItem di, String regionId, software.amazon.awssdk.services.ec2.model.Subnet subnet, DateTime timestamp) {
        return normal(new Subnet().setUuid(toUuid(di, regionId, subnet.subnetId())).setSubnetId(subnet.subnetId())
                .setName(nameOr(nameTag(subnet.tags()), subnet.subnetId())).setCidrBlock(subnet.cidrBlock())
                .setAvailabilityZoneId(subnet.availabilityZone()).setCreatedByProduct(false)
                .setVpc(new Vpc().setUuid(toUuid(di, regionId, subnet.vpcId())))
                .setAdded(timestamp).setUpdated(timestamp));
    }

    private static Ami toAmi(AwsDiscoveryItem di, String regionId, Image image, DateTime timestamp) {
        String replicaUuid = image.tags().stream().filter(t -> REPLICA_UUID_TAG.equals(t.key()))
                .map(software.amazon.awssdk.services.ec2.model.Tag::value).findFirst().orElse(null);
        long size = image.blockDeviceMappings().stream().filter(m -> m.ebs() != null && m.ebs().volumeSize() != null)
                .mapToLong(m -> m.ebs().volumeSize() * GB).sum();
        return normal(new Ami().setUuid(toUuid(di, regionId, image.imageId())).setAmiId(image.imageId())
                .setName(nameOr(image.name(), image.imageId())).setVirtualizationType(image.virtualizationTypeAsString())
                .setReplicaUuid(replicaUuid).setSize(size).setRegion(new Region().setUuid(regionId))
                .setAdded(timestamp).setUpdated(timestamp));
    }

    /**
     * Adds the instances of the region (only the one with instanceId when it is given) with their
     * volumes, network interfaces and tags to the context.
     */
    private static void discoverInstances(Ec2Client ec2, AwsDiscoveryItem di, String regionId, DateTime timestamp,
                                          AwsDiscoveryContext context, String instanceId) {
        List<Instance> instances = new ArrayList<>();
        for (Reservation reservation : (instanceId == null
                ? ec2.describeInstancesPaginator().reservations()
                : ec2.describeInstances(r -> r.filters(Filter.builder().name("instance-id").values(instanceId).build())).reservations())) {
            instances.addAll(reservation.instances());
        }
        Map<String, InstanceTypeInfo> types = new HashMap<>();
        List<String> typeNames = instances.stream().map(Instance::instanceTypeAsString).distinct().toList();
        if (!typeNames.isEmpty()) {
            ec2.describeInstanceTypesPaginator(r -> r.instanceTypesWithStrings(typeNames)).instanceTypes()
                    .forEach(type -> types.put(type.instanceTypeAsString(), type));
        }
        Map<String, software.amazon.awssdk.services.ec2.model.Volume> volumes = new HashMap<>();
        List<String> volumeIds = instances.stream().flatMap(i -> i.blockDeviceMappings().stream())
                .filter(m -> m.ebs() != null).map(m -> m.ebs().volumeId()).toList();
        if (!volumeIds.isEmpty()) {
            ec2.describeVolumesPaginator(r -> r.volumeIds(volumeIds)).volumes().forEach(v -> volumes.put(v.volumeId(), v));
        }
        Map<String, Tag> tags = new HashMap<>();
        for (Instance instance : instances) {
            if (instance.state() != null && "terminated".equals(instance.state().nameAsString())) {
                continue;
            }
            context.getEc2Instances().add(toInstance(di, regionId, instance, types.get(instance.instanceTypeAsString()),
                    volumes, tags, timestamp, context));
        }
        context.getTags().addAll(tags.values());
    }

    private static Ec2Instance toInstance(AwsDiscoveryItem di, String regionId, Instance instance, InstanceTypeInfo type,
                                          Map<String, software.amazon.awssdk.services.ec2.model.Volume> volumes,
                                          Map<String, Tag> tags, DateTime timestamp, AwsDiscoveryContext context) {
        String nameTag = nameTag(instance.tags());
        List<SecurityGroup> securityGroups = new ArrayList<>();
        for (GroupIdentifier group : instance.securityGroups()) {
            securityGroups.add(new SecurityGroup().setUuid(toUuid(di, regionId, group.groupId())));
        }
        List<Tag> instanceTags = new ArrayList<>();
        for (software.amazon.awssdk.services.ec2.model.Tag awsTag : instance.tags()) {
            String uuid = toUuid(di, regionId, "tag:" + awsTag.key() + "=" + awsTag.value());
            instanceTags.add(tags.computeIfAbsent(uuid, u -> normal(new Tag().setUuid(u).setName(awsTag.key() + ": " + awsTag.value())
                    .setKey(awsTag.key()).setValue(awsTag.value()).setRegion(new Region().setUuid(regionId))
                    .setAdded(timestamp).setUpdated(timestamp))));
        }
        Ec2Instance ec2Instance = normal(new Ec2Instance()
                .setUuid(toUuid(di, regionId, instance.instanceId()))
                .setInstanceId(instance.instanceId())
                .setName(nameOr(nameTag, instance.instanceId()))
                .setNameTag(nameTag)
                .setState(instance.state() == null ? null : Ec2Instance.STATE.getByValue(instance.state().nameAsString()))
                .setPublicDns(instance.publicDnsName())
                .setPublicIp(instance.publicIpAddress())
                .setPrivateIp(instance.privateIpAddress())
                .setKeyPairName(instance.keyName())
                .setInstanceType(instance.instanceTypeAsString())
                .setVirtualizationType(instance.virtualizationTypeAsString())
                .setCoreCount(instance.cpuOptions() == null ? null : instance.cpuOptions().coreCount())
                .setMemorySize(type == null || type.memoryInfo() == null ? null : type.memoryInfo().sizeInMiB())
                .setRegion(new Region().setUuid(regionId))
                .setAvailabilityZone(instance.placement() == null ? null
                        : new AvailabilityZone().setUuid(toUuid(di, regionId, instance.placement().availabilityZone())))
                .setSubnet(instance.subnetId() == null ? null : new Subnet().setUuid(toUuid(di, regionId, instance.subnetId())))
                .setSecurityGroups(securityGroups)
                .setTags(instanceTags)
                .setAdded(timestamp)
                .setUpdated(timestamp));
        ec2Instance.setIpAddresses(ec2Instance.collectIpAddresses());

        long size = 0;
        for (InstanceBlockDeviceMapping mapping : instance.blockDeviceMappings()) {
            if (mapping.ebs() == null) {
                continue;
            }
            software.amazon.awssdk.services.ec2.model.Volume awsVolume = volumes.get(mapping.ebs().volumeId());
            Long sizeInGb = awsVolume == null || awsVolume.size() == null ? null : awsVolume.size().longValue();
            size += sizeInGb == null ? 0 : sizeInGb * GB;
            context.getVolumes().add(normal(new Volume().setUuid(toUuid(di, regionId, mapping.ebs().volumeId()))
                    .setVolumeId(mapping.ebs().volumeId())
                    .setName(nameOr(awsVolume == null ? null : nameTag(awsVolume.tags()), mapping.ebs().volumeId()))
                    .setSizeInGb(sizeInGb).setDevice(mapping.deviceName())
                    .setIsRoot(Objects.equals(mapping.deviceName(), instance.rootDeviceName()))
                    .setEc2Instance(ec2Instance).setAdded(timestamp).setUpdated(timestamp)));
        }
        ec2Instance.setSize(size);

        for (InstanceNetworkInterface nic : instance.networkInterfaces()) {
            context.getNetworkInterfaces().add(normal(new NetworkInterface()
                    .setUuid(toUuid(di, regionId, nic.networkInterfaceId()))
                    .setNetworkInterfaceId(nic.networkInterfaceId())
                    .setName(nic.networkInterfaceId())
                    .setMacAddress(nic.macAddress())
                    .setPrivateIp(nic.privateIpAddress())
                    .setPublicIp(nic.association() == null ? null : nic.association().publicIp())
                    .setSubnet(nic.subnetId() == null ? null : new Subnet().setUuid(toUuid(di, regionId, nic.subnetId())))
                    .setEc2Instance(ec2Instance)
                    .setAdded(timestamp).setUpdated(timestamp)));
        }
        return ec2Instance;
    }

    /**
     * The buckets of the account located in the discovered regions.
     */
    private static List<Bucket> discoverBuckets(AwsDiscoveryItem di, DateTime timestamp, List<Region> regions) {
        List<Bucket> buckets = new ArrayList<>();
        if (regions.isEmpty()) {
            return buckets;
        }
        try (S3Client s3 = S3Client.builder()
                .region(software.amazon.awssdk.regions.Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(di.getAccessKey(), di.getSecretAccessKey())))
                .build()) {
            for (software.amazon.awssdk.services.s3.model.Bucket bucket : s3.listBuckets().buckets()) {
                String location = s3.getBucketLocation(r -> r.bucket(bucket.name())).locationConstraintAsString();
                // Buckets of us-east-1 report no location constraint.
                String regionId = location == null || location.isEmpty() ? "us-east-1" : location;
                if (regions.stream().noneMatch(r -> r.getUuid().equals(regionId))) {
                    continue;
                }
                boolean objectLock;
                try (S3Client regional = S3Client.builder()
                        .region(software.amazon.awssdk.regions.Region.of(regionId))
                        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(di.getAccessKey(), di.getSecretAccessKey())))
                        .build()) {
                    objectLock = regional.getObjectLockConfiguration(r -> r.bucket(bucket.name())).objectLockConfiguration() != null;
                } catch (software.amazon.awssdk.services.s3.model.S3Exception e) {
                    objectLock = false;
                }
                buckets.add(normal(new Bucket().setUuid(toUuid(di, regionId, bucket.name())).setName(bucket.name())
                        .setSupportObjectLock(objectLock).setRegion(new Region().setUuid(regionId))
                        .setAdded(timestamp).setUpdated(timestamp)));
            }
        }
        return buckets;
    }

    /**
     * The instance with its volumes, network interfaces, tags and security groups, or a context
     * without instances when EC2 does not know it.
     */
    public static AwsDiscoveryContext discoverInstance(AwsDiscoveryItem di, String regionId, String instanceId,
                                                       DateTime timestamp, Alerter alerter) {
        AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();
        try (Ec2Client ec2 = ec2(di, regionId)) {
            discoverInstances(ec2, di, regionId, timestamp, context, instanceId);
            for (Ec2Instance instance : context.getEc2Instances()) {
                List<String> groupIds = instance.getSecurityGroups().stream()
                        .map(sg -> sg.getUuid().substring(sg.getUuid().lastIndexOf(UUID_SEPARATOR) + 1)).toList();
                if (!groupIds.isEmpty()) {
                    ec2.describeSecurityGroups(r -> r.groupIds(groupIds)).securityGroups().forEach(group -> context.getSecurityGroups().add(
                            normal(new SecurityGroup().setUuid(toUuid(di, regionId, group.groupId())).setGroupId(group.groupId())
                                    .setName(group.groupName()).setDescription(group.description())
                                    .setRegion(new Region().setUuid(regionId))
                                    .setVpc(group.vpcId() == null ? null : new Vpc().setUuid(toUuid(di, regionId, group.vpcId())))
                                    .setAdded(timestamp).setUpdated(timestamp))));
                }
            }
        }
        return context;
    }

    /**
     * The VPC with the given id, or null.
     */
    public static Vpc discoverVpc(AwsDiscoveryItem di, String regionId, String vpcId, DateTime timestamp, Alerter alerter) {
        try (Ec2Client ec2 = ec2(di, regionId)) {
            return ec2.describeVpcs(r -> r.filters(Filter.builder().name("vpc-id").values(vpcId).build())).vpcs().stream().findFirst()
                    .map(vpc -> toVpc(di, regionId, vpc, timestamp)).orElse(null);
        }
    }

    /**
     * The subnet with the given id, or null.
     */
    public static Subnet discoverSubnet(AwsDiscoveryItem di, String regionId, String subnetId, DateTime timestamp, Alerter alerter) {
        try (Ec2Client ec2 = ec2(di, regionId)) {
            return ec2.describeSubnets(r -> r.filters(Filter.builder().name("subnet-id").values(subnetId).build())).subnets().stream().findFirst()
                    .map(subnet -> toSubnet(di, regionId, subnet, timestamp)).orElse(null);
        }
    }

    /**
     * The image with the given id, or null when the region does not hold it.
     */
    public static Ami discoverImage(AwsDiscoveryItem di, String regionId, String imageId, DateTime timestamp) {
        try (Ec2Client ec2 = ec2(di, regionId)) {
            return ec2.describeImages(r -> r.filters(Filter.builder().name("image-id").values(imageId).build())).images().stream().findFirst()
                    .map(image -> toAmi(di, regionId, image, timestamp)).orElse(null);
        }
    }

    /**
     * The recovery points of the replica: one savepoint per image tagged with the replica uuid.
     */
    public static List<Savepoint> discoverSavepoints(Ec2Client ec2, String replicaUuid, Alerter alerter)
            throws AwsDiscoveryServiceException {
        try {
            List<Savepoint> savepoints = new ArrayList<>();
            ec2.describeImagesPaginator(r -> r.owners("self")
                            .filters(Filter.builder().name("tag:" + REPLICA_UUID_TAG).values(replicaUuid).build()))
                    .images().forEach(image -> savepoints.add(toSavepoint(image)));
            savepoints.sort((a, b) -> a.getCreated().compareTo(b.getCreated()));
            return savepoints;
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * The recovery point of the image, or null when the region does not hold it.
     */
    public static Savepoint discoverSavepoint(AwsDiscoveryItem di, String regionId, String imageId, Alerter alerter)
            throws AwsDiscoveryServiceException {
        try (Ec2Client ec2 = ec2(di, regionId)) {
            return ec2.describeImages(r -> r.filters(Filter.builder().name("image-id").values(imageId).build())).images().stream().findFirst()
                    .map(DiscoveryUtils::toSavepoint).orElse(null);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * A full savepoint named after the image, with one disk per EBS mapping of the image.
     */
    private static Savepoint toSavepoint(Image image) {
        Savepoint savepoint = new Savepoint()
                .setUuid(UUID.nameUUIDFromBytes(("aws-sp:" + image.imageId()).getBytes(StandardCharsets.UTF_8)).toString())
                .setType(Savepoint.TYPE.FULL)
                .setName(image.imageId())
                .setVirtualizationType(image.virtualizationTypeAsString())
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setCreated(image.creationDate() == null ? DateTime.now() : DateTime.parse(image.creationDate()));
        List<Disk> disks = new ArrayList<>();
        for (BlockDeviceMapping mapping : image.blockDeviceMappings()) {
            if (mapping.ebs() == null || mapping.ebs().volumeSize() == null) {
                continue;
            }
            disks.add(new Disk()
                    .setIdentifier(mapping.deviceName())
                    .setName(mapping.deviceName())
                    .setCapacityInKb(mapping.ebs().volumeSize() * 1024L * 1024L)
                    .setIsRoot(Objects.equals(mapping.deviceName(), image.rootDeviceName()))
                    .setSavepoint(savepoint));
        }
        savepoint.setVirtualDisks(disks);
        savepoint.setVirtualNics(new ArrayList<>());
        return savepoint;
    }

    /**
     * Brings the stored savepoints in line with the live ones: stored savepoints that are no longer
     * live are dropped from the list, live ones not yet stored are added, and every kept one is
     * marked as checked now.
     */
    public static void reconcileSavepoints(List<Savepoint> stored, List<Savepoint> live, DateTime now) {
        stored.removeIf(sp -> live.stream().noneMatch(l -> l.getUuid().equals(sp.getUuid())));
        for (Savepoint liveSavepoint : live) {
            if (stored.stream().noneMatch(sp -> sp.getUuid().equals(liveSavepoint.getUuid()))) {
                stored.add(liveSavepoint);
            }
        }
        stored.forEach(sp -> sp.setChecked(now));
    }

    //****************************************************************************//
    //                              Compare
    //****************************************************************************//

    /**
     * Splits the discovered context against the stored one by uuid: discovered items not stored are
     * inserted, stored items no longer discovered are deleted, and stored items discovered again
     * take the discovered values and are updated. References of inserted and updated items are
     * resolved to the stored (or inserted) items with the same uuid, so a partial
     * discovery (one instance) can point to stored parents that it did not discover itself.
     */
    public static AwsComparedContext compare(AwsDiscoveryContext newContext, AwsDiscoveryContext initialContext) {
        AwsDiscoveryContext insert = AwsDiscoveryContext.newEmpty();
        AwsDiscoveryContext delete = AwsDiscoveryContext.newEmpty();
        AwsDiscoveryContext update = AwsDiscoveryContext.newEmpty();
        Map<String, Object> resolved = new HashMap<>();

        diff(newContext.getRegions(), initialContext.getRegions(), insert.getRegions(), delete.getRegions(), update.getRegions(), resolved,
                (o, n) -> o.setName(n.getName()).setUpdated(n.getUpdated()).setCondition(n.getCondition()));
        diff(newContext.getAvailabilityZones(), initialContext.getAvailabilityZones(), insert.getAvailabilityZones(),
                delete.getAvailabilityZones(), update.getAvailabilityZones(), resolved,
                (o, n) -> o.setName(n.getName()).setState(n.getState()).setUpdated(n.getUpdated()).setCondition(n.getCondition()));
        diff(newContext.getVpcs(), initialContext.getVpcs(), insert.getVpcs(), delete.getVpcs(), update.getVpcs(), resolved,
                (o, n) -> {
                    o.setName(n.getName()).setCidrBlock(n.getCidrBlock()).setInstanceTenancy(n.getInstanceTenancy()).setUpdated(n.getUpdated());
                    o.setCondition(n.getCondition());
                });
        diff(newContext.getSubnets(), initialContext.getSubnets(), insert.getSubnets(), delete.getSubnets(), update.getSubnets(), resolved,
                (o, n) -> o.setName(n.getName()).setCidrBlock(n.getCidrBlock()).setAvailabilityZoneId(n.getAvailabilityZoneId())
                        .setUpdated(n.getUpdated()).setCondition(n.getCondition()));
        diff(newContext.getSecurityGroups(), initialContext.getSecurityGroups(), insert.getSecurityGroups(), delete.getSecurityGroups(),
                update.getSecurityGroups(), resolved,
                (o, n) -> o.setName(n.getName()).setDescription(n.getDescription()).setVpc(n.getVpc()).setUpdated(n.getUpdated())
                        .setCondition(n.getCondition()));
        diff(newContext.getKeyPairs(), initialContext.getKeyPairs(), insert.getKeyPairs(), delete.getKeyPairs(), update.getKeyPairs(), resolved,
                (o, n) -> o.setFingerprint(n.getFingerprint()).setUpdated(n.getUpdated()).setCondition(n.getCondition()));
        diff(newContext.getTags(), initialContext.getTags(), insert.getTags(), delete.getTags(), update.getTags(), resolved,
                (o, n) -> o.setUpdated(n.getUpdated()).setCondition(n.getCondition()));
        diff(newContext.getEc2Instances(), initialContext.getEc2Instances(), insert.getEc2Instances(), delete.getEc2Instances(),
                update.getEc2Instances(), resolved,
                (o, n) -> o.setName(n.getName()).setNameTag(n.getNameTag()).setState(n.getState()).setPublicDns(n.getPublicDns())
                        .setPublicIp(n.getPublicIp()).setPrivateIp(n.getPrivateIp()).setKeyPairName(n.getKeyPairName())
                        .setInstanceType(n.getInstanceType()).setVirtualizationType(n.getVirtualizationType())
                        .setCoreCount(n.getCoreCount()).setMemorySize(n.getMemorySize()).setSize(n.getSize())
                        .setIpAddresses(n.getIpAddresses()).setAvailabilityZone(n.getAvailabilityZone()).setSubnet(n.getSubnet())
                        .setSecurityGroups(n.getSecurityGroups()).setTags(n.getTags()).setUpdated(n.getUpdated())
                        .setCondition(n.getCondition()));
        diff(newContext.getVolumes(), initialContext.getVolumes(), insert.getVolumes(), delete.getVolumes(), update.getVolumes(), resolved,
                (o, n) -> o.setName(n.getName()).setSizeInGb(n.getSizeInGb()).setDevice(n.getDevice()).setIsRoot(n.getIsRoot())
                        .setUpdated(n.getUpdated()).setCondition(n.getCondition()));
        diff(newContext.getNetworkInterfaces(), initialContext.getNetworkInterfaces(), insert.getNetworkInterfaces(),
                delete.getNetworkInterfaces(), update.getNetworkInterfaces(), resolved,
                (o, n) -> o.setMacAddress(n.getMacAddress()).setPrivateIp(n.getPrivateIp()).setPublicIp(n.getPublicIp())
                        .setSubnet(n.getSubnet()).setUpdated(n.getUpdated()).setCondition(n.getCondition()));
        diff(newContext.getReplicaAmis(), initialContext.getReplicaAmis(), insert.getReplicaAmis(), delete.getReplicaAmis(),
                update.getReplicaAmis(), resolved,
                (o, n) -> o.setName(n.getName()).setReplicaUuid(n.getReplicaUuid()).setSize(n.getSize()).setUpdated(n.getUpdated())
                        .setCondition(n.getCondition()));
        diff(newContext.getBuckets(), initialContext.getBuckets(), insert.getBuckets(), delete.getBuckets(), update.getBuckets(), resolved,
                (o, n) -> o.setSupportObjectLock(n.getSupportObjectLock()).setUpdated(n.getUpdated()).setCondition(n.getCondition()));

        for (AwsDiscoveryContext context : List.of(insert, update)) {
            resolveReferences(context, resolved);
        }
        return new AwsComparedContext().setInsertContext(insert).setDeleteContext(delete).setUpdateContext(update);
    }

    private static <T extends IdentifiableUuid> void diff(List<T> discovered, List<T> stored, List<T> insert, List<T> delete,
                                                          List<T> update, Map<String, Object> resolved, BiConsumer<T, T> copy) {
        Map<String, T> discoveredByUuid = new HashMap<>();
        discovered.forEach(item -> discoveredByUuid.put(item.getUuid(), item));
        Map<String, T> storedByUuid = new HashMap<>();
        stored.forEach(item -> storedByUuid.put(item.getUuid(), item));
        for (T item : discovered) {
            T old = storedByUuid.get(item.getUuid());
            if (old == null) {
                insert.add(item);
                resolved.put(item.getUuid(), item);
            }
        }
        for (T old : stored) {
            T item = discoveredByUuid.get(old.getUuid());
            if (item == null) {
                delete.add(old);
                resolved.put(old.getUuid(), old);
            } else {
                copy.accept(old, item);
                update.add(old);
                resolved.put(old.getUuid(), old);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T resolve(Map<String, Object> resolved, IdentifiableUuid reference) {
        return reference == null ? null : (T) resolved.getOrDefault(reference.getUuid(), reference);
    }

    private static <T extends IdentifiableUuid> List<T> resolveAll(Map<String, Object> resolved, Collection<T> references) {
        List<T> result = new ArrayList<>();
        if (references != null) {
            for (T reference : references) {
                result.add(resolve(resolved, reference));
            }
        }
        return result;
    }

    private static void resolveReferences(AwsDiscoveryContext context, Map<String, Object> resolved) {
        context.getAvailabilityZones().forEach(zone -> zone.setRegion(resolve(resolved, zone.getRegion())));
        context.getVpcs().forEach(vpc -> vpc.setRegion(resolve(resolved, vpc.getRegion())));
        context.getSubnets().forEach(subnet -> subnet.setVpc(resolve(resolved, subnet.getVpc())));
        context.getSecurityGroups().forEach(group -> group.setRegion(resolve(resolved, group.getRegion()))
                .setVpc(resolve(resolved, group.getVpc())));
        context.getKeyPairs().forEach(keyPair -> keyPair.setRegion(resolve(resolved, keyPair.getRegion())));
        context.getTags().forEach(tag -> tag.setRegion(resolve(resolved, tag.getRegion())));
        context.getEc2Instances().forEach(instance -> instance.setRegion(resolve(resolved, instance.getRegion()))
                .setAvailabilityZone(resolve(resolved, instance.getAvailabilityZone()))
                .setSubnet(resolve(resolved, instance.getSubnet()))
                .setSecurityGroups(resolveAll(resolved, instance.getSecurityGroups()))
                .setTags(resolveAll(resolved, instance.getTags())));
        context.getVolumes().forEach(volume -> volume.setEc2Instance(resolve(resolved, volume.getEc2Instance())));
        context.getNetworkInterfaces().forEach(nic -> nic.setEc2Instance(resolve(resolved, nic.getEc2Instance()))
                .setSubnet(resolve(resolved, nic.getSubnet())));
        context.getReplicaAmis().forEach(ami -> ami.setRegion(resolve(resolved, ami.getRegion())));
        context.getBuckets().forEach(bucket -> bucket.setRegion(resolve(resolved, bucket.getRegion())));
    }
}
