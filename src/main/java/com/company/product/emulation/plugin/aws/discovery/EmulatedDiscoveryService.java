package com.company.product.emulation.plugin.aws.discovery;

import com.company.product.emulation.plugin.aws.util.EmulatedAwsEc2Cloud;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * A {@link DiscoveryService} that returns synthetic AWS resources instead of querying an
 * account. Images and savepoints are resolved through the registered
 * {@link AwsDiscoveryEmulator}.
 */
public class EmulatedDiscoveryService extends DiscoveryService {

	/** Logical id of the emulated availability zone. */
	private static final String AZ_ID = "emu-az-a";

	/** Logical id the emulator issues for the standard emulated security group. */
	private static final String SG_ID = "emu-sg";

	/**
	 * Same device as the root volume the emulator stores for each instance.
	 */
	private static final String ROOT_DEVICE = "/dev/sda1";

	/** Root volume capacity reported in the synthetic account. */
	private static final long IMAGE_SIZE_GB = 100L;

	/** {imageId -> [name, originInstanceId]}: what the platform reported, until discovered. */
	private static final Map<String, String[]> REPORTED_IMAGES = new ConcurrentHashMap<>();

	/** The registered emulator, set by its {@link AwsDiscoveryEmulator#register() post-construct}. */
	private static volatile AwsDiscoveryEmulator inventory;

	/** Called by the emulator after its construction. */
	static void register(AwsDiscoveryEmulator emulator) {
		EmulatedDiscoveryService.inventory = emulator;
	}

	/** The replica uuid of the stored image with the given id, or a new random one. */
	public static String replicaUuid(String targetAmiId) {
		AwsDiscoveryEmulator emulator = EmulatedDiscoveryService.inventory;
		// With a null id or no registered emulator, the result is a fresh random uuid on every
		// call.
		Ami existing = targetAmiId != null && emulator != null ? emulator.findReplicaImage(targetAmiId) : null;
		return existing != null && existing.getReplicaUuid() != null
				? existing.getReplicaUuid()
				: UUID.randomUUID().toString();
	}

	/** Stands in for the platform's image creation: assigns the emulated image id. */
	public static String reportImage(String name, String originInstanceId) {
		// Yields "ami-emu" plus 14 hex characters of a random UUID, 21 characters in all.
		String imageId = "ami-emu" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
		EmulatedDiscoveryService.REPORTED_IMAGES.put(imageId, new String[] { name, originInstanceId });
		return imageId;
	}

	/** The emulated uuid of the synthetic savepoint built for an image id (stable per id). */
	public static String savepointUuid(String imageId) {
		// A name-based UUID: the same image id always gives the same savepoint uuid, across calls
		// and restarts.
		return UUID.nameUUIDFromBytes(("emu-aws-sp:" + imageId)
				.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** The deterministic uuid of the synthetic availability zone. */
	public static String availabilityZoneUuid(AwsDiscoveryItem di, String regionUuid) {
		return DiscoveryUtils.toUuid(di, regionUuid, EmulatedDiscoveryService.AZ_ID);
	}

	/** The deterministic uuid of the synthetic security group. */
	public static String securityGroupUuid(AwsDiscoveryItem di, String regionUuid) {
		return DiscoveryUtils.toUuid(di, regionUuid, EmulatedDiscoveryService.SG_ID);
	}

	/**
	 * A synthetic running EC2 instance with the emulated security group, returned in an
	 * otherwise empty context.
	 */
	@Override
	public AwsDiscoveryContext discoverInstance(AwsDiscoveryItem di, String regionId, String instanceId,
			DateTime now, Alerter alerter) {
		AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();

		// Uuid, group id and name match the group ensureNetwork stores for the same item and
		// region.
		SecurityGroup securityGroup = new SecurityGroup().setUuid(EmulatedDiscoveryService.securityGroupUuid(di, regionId))
				.setGroupId("sg-emu-" + regionId).setName(EmulatedDiscoveryService.SG_ID).setDescription("Emulated security group")
				.setRegion(new Region().setUuid(regionId)).setAdded(now).setUpdated(now);
		securityGroup.setCondition(Hierarchical.CONDITION.NORMAL);
		context.getSecurityGroups().add(securityGroup);

		List<SecurityGroup> instanceSecurityGroups = new ArrayList<>();
		instanceSecurityGroups.add(securityGroup);
		Ec2Instance ec2Instance = new Ec2Instance()
				.setRegion(new Region().setUuid(regionId))
				.setUuid(DiscoveryUtils.toUuid(di, regionId, instanceId))
				.setName(instanceId).setNameTag(instanceId).setInstanceId(instanceId)
				.setState(Ec2Instance.STATE.RUNNING).setPublicDns("emu-" + instanceId + ".invalid")
				.setPublicIp(EmulatedAwsEc2Cloud.syntheticIp(instanceId))
				.setInstanceType(AwsDiscoveryEmulator.EMULATED_INSTANCE_TYPE)
				.setVirtualizationType("hvm")
				.setAvailabilityZone(new AvailabilityZone().setUuid(EmulatedDiscoveryService.availabilityZoneUuid(di, regionId)))
				.setSubnet(null)
				.setSecurityGroups(instanceSecurityGroups)
				.setSize(IMAGE_SIZE_GB * 1024L * 1024L * 1024L)
				.setMemorySize(8192L).setCoreCount(2)
				.setAdded(now).setUpdated(now);
		ec2Instance.setCondition(Hierarchical.CONDITION.NORMAL);
		// Must follow setPublicIp so the collected addresses include the synthetic IP.
		ec2Instance.setIpAddresses(ec2Instance.collectIpAddresses());
		context.getEc2Instances().add(ec2Instance);
		return context;
	}

	/** A synthetic product-created VPC for the given id. */
	@Override
	public Vpc discoverVpc(AwsDiscoveryItem di, String regionId, String vpcId, DateTime now, Alerter alerter) {
		Vpc vpc = new Vpc().setUuid(DiscoveryUtils.toUuid(di, regionId, vpcId)).setVpcId(vpcId)
				.setName(vpcId).setCidrBlock("10.0.0.0/16").setCreatedByProduct(true)
				.setRegion(new Region().setUuid(regionId)).setAdded(now).setUpdated(now);
		vpc.setCondition(Hierarchical.CONDITION.NORMAL);
		return vpc;
	}

	@Override
	public Subnet discoverSubnet(
			AwsDiscoveryItem di, String regionId, String subnetId, DateTime now, Alerter alerter) {
		Subnet subnet = new Subnet()
				.setUuid(DiscoveryUtils.toUuid(di, regionId, subnetId)).setSubnetId(subnetId)
				.setName(subnetId).setCidrBlock("10.0.0.0/24").setAvailabilityZoneId(regionId + "a")
				.setCreatedByProduct(true)
				.setAdded(now).setUpdated(now);
		subnet.setCondition(Hierarchical.CONDITION.NORMAL);
		return subnet;
	}

	/**
	 * The image with the name and origin instance the platform reported (consumed once),
	 * otherwise those of the stored image.
	 */
	@Override
	public Ami discoverImage(AwsDiscoveryItem di, String regionId, String imageId, DateTime now) {
		String name = imageId;
		String originInstanceId = null;
		// Removing consumes the report, so a second discovery of the same id falls back to the
		// stored image.
		String[] reported = EmulatedDiscoveryService.REPORTED_IMAGES.remove(imageId);
		// The stored image is consulted only when nothing was reported.
		Ami accounted = reported == null && EmulatedDiscoveryService.inventory != null
				? EmulatedDiscoveryService.inventory.findReplicaImage(imageId)
				: null;
		if (reported != null) {
			// A report without a name falls back to the image id. A stored image's name is taken
			// as is, even if null.
			name = reported[0] != null ? reported[0] : imageId;
			originInstanceId = reported[1];
		}
		else if (accounted != null) {
			name = accounted.getName();
			originInstanceId = accounted.getOriginInstanceId();
		}
		Ami ami = new Ami().setUuid(DiscoveryUtils.toUuid(di, regionId, imageId)).setAmiId(imageId)
				.setName(name).setVirtualizationType("hvm").setOriginInstanceId(originInstanceId)
				.setAdded(now).setUpdated(now).setSize(IMAGE_SIZE_GB * 1024L * 1024L * 1024L);
		ami.setCondition(Hierarchical.CONDITION.NORMAL);
		return ami;
	}

	/** The savepoints of the replica's stored images, read through the registered emulator. */
	@Override
	public List<Savepoint> discoverSavepoints(Ec2Client ec2, String replicaUuid, Alerter alerter)
			throws AwsDiscoveryServiceException {
		// Fails instead of returning an empty list when no emulator has been registered.
		if (EmulatedDiscoveryService.inventory == null) {
			throw new AwsDiscoveryServiceException("Emulator mode: AWS inventory emulator is not registered");
		}
		return EmulatedDiscoveryService.inventory.findReplicaSavepoints(replicaUuid);
	}

	/** A synthetic full savepoint for the image, with a single root disk. */
	@Override
	public Savepoint discoverSavepoint(AwsDiscoveryItem di, String regionId, String imageId, Alerter alerter) {
		Savepoint savepoint = new Savepoint()
				.setUuid(EmulatedDiscoveryService.savepointUuid(imageId))
				.setType(Savepoint.TYPE.FULL)
				.setName(imageId)
				.setVirtualizationType("hvm")
				.setInstanceType(AwsDiscoveryEmulator.EMULATED_INSTANCE_TYPE)
				.setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
				.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
				.setChecked(null)
				.setCreated(DatetimeUtils.getCurrentDatetime())
				.setMetadata(null);
		Disk disk = new Disk()
				.setIdentifier(ROOT_DEVICE)
				.setName(ROOT_DEVICE)
				.setCapacityInKb(IMAGE_SIZE_GB * 1024L * 1024L)
				.setIsRoot(true)
				.setSavepoint(savepoint);
		List<Disk> disks = new ArrayList<>(1);
		disks.add(disk);
		savepoint.setVirtualDisks(disks);
		savepoint.setVirtualNics(new ArrayList<>());
		return savepoint;
	}
}
