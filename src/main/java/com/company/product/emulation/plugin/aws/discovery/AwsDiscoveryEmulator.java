/*
 * Builds or refreshes a synthetic AWS inventory for a discovery item by find-or-create. Each step
 * looks an entity up by a deterministic uuid; if it is found, its updated time is bumped and
 * usually its condition is reset to NORMAL, otherwise a new entity is built and saved.
 * emulateRefresh fixes the order: region, zone, VPC, subnet, key pair, two instances and two
 * buckets, because later entities reference or derive ids from earlier saved ones. Each instance
 * then gets a root volume and network links. Registering with the static EmulatedDiscoveryService
 * lets that service reach findReplicaImage and findReplicaSavepoints.
 */
package com.company.product.emulation.plugin.aws.discovery;

import com.company.product.emulation.plugin.aws.util.EmulatedAwsEc2Cloud;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;

/**
 * Emulates an AWS discovery refresh by storing a synthetic inventory (region, availability
 * zone, VPC, subnet, key pair, EC2 instances with volumes and network, buckets) for a
 * discovery item.
 *
 * <p>On construction it registers itself with {@link EmulatedDiscoveryService}, which
 * resolves images and savepoints through it.</p>
 */
@Service
public class AwsDiscoveryEmulator {

	/** Instance type reported in the emulated account. */
	public static final String EMULATED_INSTANCE_TYPE = "t2.large";

	/** Name of the key pair reported in the emulated account. */
	public static final String EMULATED_KEY_PAIR_NAME = "emu-keypair";

	@Autowired
	private AwsDiscoveryItemService awsDiscoveryItemService;

	@Autowired
	private GenericResolver gr;

	/**
	 * Runs after injection, so the static service holds a fully wired bean. Until it runs, the
	 * service's replicaUuid falls back to a random uuid and discoverSavepoints throws.
	 */
	@PostConstruct
	public void register() {
		EmulatedDiscoveryService.register(this);
	}

	/**
	 * Stores a synthetic refresh for the discovery item ({@code di}) and marks it
	 * {@code OK}.
	 */
	public AwsDiscoveryItem emulateRefresh(AwsDiscoveryItem di) {
		try {
			this.awsDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
			// The reattached copy owns everything created below; the caller's object is used only
			// for the UPDATING status call.
			AwsDiscoveryItem attached = this.gr.reattach(di);

			// The region is saved first because the zone, VPC, subnet and key pair reference it
			// and derive their uuids from its uuid. Buckets and instances use its database id.
			Region region = this.findOrCreateRegion(attached);
			this.findOrCreateAvailabilityZone(attached, region);
			Vpc vpc = this.findOrCreateProductVpc(attached, region);
			Subnet subnet = this.findOrCreateProductSubnet(attached, region, vpc);
			this.findOrCreateKeyPair(attached, region);
			this.findOrCreateEc2Instance(region, 100, subnet);
			this.findOrCreateEc2Instance(region, 101, subnet);
			this.findOrCreateBucket(region, "01");
			this.findOrCreateBucket(region, "02");

			// Marks the item OK only after every find-or-create step has returned; any unchecked
			// exception from those steps skips this line.
			return this.awsDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
		}
		catch (AwsDiscoveryItemServiceException e) {
			// The checked service exception is rethrown unchecked, so callers see a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/** Finds the stored image with the given (emulated) id, or {@code null}. */
	Ami findReplicaImage(String imageId) {
		// A null restriction is passed. If several images share the id, the first in the returned
		// list wins; a null or empty list gives null.
		List<Ami> amis = this.gr.getMultipleByAttribute(Ami.class, null, "amiId", imageId);
		return amis != null && !amis.isEmpty() ? amis.getFirst() : null;
	}

	/**
	 * Returns the savepoints of the images tagged with the given replica uuid, one
	 * detached {@code uuid}/{@code name} copy each, read in a read session.
	 */
	List<Savepoint> findReplicaSavepoints(final String replicaUuid) throws AwsDiscoveryServiceException {
		// Runs inside readAndReturn, and only uuid and name are copied out, so callers never touch
		// the stored savepoint objects.
		try {
			return this.gr.readAndReturn(new ExecuteAndReturnClosure() {

				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws Exception {
					List<Savepoint> live = new ArrayList<>();
					for (Ami ami : AwsDiscoveryEmulator.this.gr.getMultipleByAttribute(Ami.class, null,
							"replicaUuid", replicaUuid)) {
						// Images without a savepoint list contribute nothing rather than failing
						// the whole read.
						if (ami.getSavepoints() == null) {
							continue;
						}
						for (Savepoint sp : ami.getSavepoints()) {
							live.add(new Savepoint().setUuid(sp.getUuid()).setName(sp.getName()));
						}
					}
					// The cast is unchecked because execute is generic; the caller receives it as
					// a List of Savepoint.
					return (T) live;
				}
			});
		}
		catch (Exception e) {
			// Any exception, from the lookup or the read itself, is wrapped in the discovery
			// exception.
			throw new AwsDiscoveryServiceException(e);
		}
	}

	private Region findOrCreateRegion(AwsDiscoveryItem di) {
		// The region is fixed: "eu-central-1" serves as both name and uuid. The lookup also
		// filters by discovery item, so each item gets its own region row.
		final String uuid = "eu-central-1";
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		Region existing = this.gr.getSingleByAttribute(Region.class, Restriction.NAME_ASC_CI,
				"discoveryItem", di, "uuid", uuid);
		if (existing != null) {
			existing.setUpdated(now);
			// A reused region is reset to NORMAL whatever condition it had.
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return this.gr.save(existing);
		}
		Region region = new Region().setDiscoveryItem(di).setName(uuid).setUuid(uuid)
				.setAdded(now).setUpdated(now);
		region.setCondition(Hierarchical.CONDITION.NORMAL);
		return this.gr.save(region);
	}

	private AvailabilityZone findOrCreateAvailabilityZone(AwsDiscoveryItem di, Region region) {
		// Uses the service's helper so this uuid matches the availability zone uuid that
		// discoverInstance sets on synthetic instances. A new zone is named after the region plus
		// "a", for example "eu-central-1a".
		final String uuid = EmulatedDiscoveryService.availabilityZoneUuid(di, region.getUuid());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		AvailabilityZone existing = this.gr.getSingleByAttribute(AvailabilityZone.class,
				Restriction.NAME_ASC_CI, "uuid", uuid);
		if (existing != null) {
			// A reused zone only has its updated time bumped; its condition is left as stored.
			existing.setUpdated(now);
			return this.gr.save(existing);
		}
		AvailabilityZone zone = new AvailabilityZone().setUuid(uuid).setName(region.getName() + "a")
				.setState("available").setRegion(region).setAdded(now).setUpdated(now);
		return this.gr.save(zone);
	}

	private Vpc findOrCreateProductVpc(AwsDiscoveryItem di, Region region) {
		// The VPC id and the uuid are built the same way discoverVpc builds its uuid, so the
		// lookup finds a VPC created by an earlier refresh.
		final String vpcId = EmulatedAwsEc2Cloud.productVpcId(region.getUuid());
		final String uuid = DiscoveryUtils.toUuid(di, region.getUuid(), vpcId);
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		Vpc existing = this.gr.getSingleByAttribute(Vpc.class, Restriction.NAME_ASC_CI, "uuid", uuid);
		if (existing != null) {
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return this.gr.save(existing);
		}
		// The emulated discovery builds the VPC; the stored region is attached here.
		Vpc vpc = new EmulatedDiscoveryService().discoverVpc(di, region.getUuid(), vpcId, now, null)
				.setRegion(region);
		// The region discoverVpc sets carries only a uuid; the saved entity carries the stored
		// region instead.
		return this.gr.save(vpc);
	}

	private Subnet findOrCreateProductSubnet(AwsDiscoveryItem di, Region region, Vpc vpc) {
		// Mirrors the VPC step. discoverSubnet sets no VPC, so it is attached before the save.
		final String subnetId = EmulatedAwsEc2Cloud.productSubnetId(region.getUuid());
		final String uuid = DiscoveryUtils.toUuid(di, region.getUuid(), subnetId);
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		Subnet existing = this.gr.getSingleByAttribute(Subnet.class, Restriction.NAME_ASC_CI,
				"uuid", uuid);
		if (existing != null) {
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return this.gr.save(existing);
		}
		// The emulated discovery builds the subnet; the stored VPC is attached here.
		Subnet subnet = new EmulatedDiscoveryService().discoverSubnet(di, region.getUuid(), subnetId, now, null)
				.setVpc(vpc);
		return this.gr.save(subnet);
	}

	private void findOrCreateKeyPair(AwsDiscoveryItem di, Region region) {
		// The key pair uuid is derived from the fixed key pair name, so one key pair exists per
		// item and region.
		final String uuid = DiscoveryUtils.toUuid(di, region.getUuid(),
				AwsDiscoveryEmulator.EMULATED_KEY_PAIR_NAME);
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		KeyPair existing = this.gr.getSingleByAttribute(KeyPair.class, Restriction.NAME_ASC_CI,
				"uuid", uuid);
		if (existing != null) {
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			this.gr.save(existing);
			return;
		}
		CreateKeyPairResponse created = EmulatedAwsEc2Cloud.emulatedKeyPair(AwsDiscoveryEmulator.EMULATED_KEY_PAIR_NAME, false);
		// The stored name, fingerprint and key material come from the emulated create-key-pair
		// response, not from the constant.
		KeyPair keyPair = new KeyPair().setUuid(uuid).setRegion(region)
				.setName(created.keyName()).setFingerprint(created.keyFingerprint())
				.setKeyMaterial(created.keyMaterial()).setAdded(now).setUpdated(now);
		keyPair.setCondition(Hierarchical.CONDITION.NORMAL);
		this.gr.save(keyPair);
	}

	private Bucket findOrCreateBucket(Region region, String suffix) {
		// Both strings use the saved region's database id. For example, region id 7 with suffix
		// "01" gives name "emu-aws-bucket-7-01" and uuid "emu-aws-s3-7-01".
		final String name = "emu-aws-bucket-" + region.getId() + "-" + suffix;
		final String uuid = "emu-aws-s3-" + region.getId() + "-" + suffix;
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		Bucket existing = this.gr.getSingleByAttribute(Bucket.class, Restriction.NAME_ASC_CI,
				"uuid", uuid);
		if (existing != null) {
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			if (existing.getSupportObjectLock() == null) {
				// Buckets stored without the object-lock flag report it as unsupported.
				existing.setSupportObjectLock(false);
			}
			return this.gr.save(existing);
		}
		Bucket bucket = new Bucket().setRegion(region).setName(name).setUuid(uuid)
				.setSupportObjectLock(false).setAdded(now).setUpdated(now);
		bucket.setCondition(Hierarchical.CONDITION.NORMAL);
		return this.gr.save(bucket);
	}

	private Ec2Instance findOrCreateEc2Instance(Region region, int index, Subnet subnet) {
		// The number is region id times 1000 plus the index, zero-padded to 15 digits. For
		// example, region id 7 with index 100 gives 7100, so the id is "i-emu000000000007100" and
		// the uuid is "emu-aws-ec2-7-100".
		final String instanceId = "i-emu" + String.format("%015d", region.getId() * 1000L + index);
		final String uuid = "emu-aws-ec2-" + region.getId() + "-" + index;
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		Ec2Instance existing = this.gr.getSingleByAttribute(Ec2Instance.class,
				Restriction.NAME_ASC_CI, "uuid", uuid);
		if (existing != null) {
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			// Backfills fields that older rows may lack: a synthetic IP derived from the stored
			// instance id, and the emulated key pair name.
			if (existing.getPublicIp() == null || existing.getPublicIp().isEmpty()) {
				existing.setPublicIp(EmulatedAwsEc2Cloud.syntheticIp(existing.getInstanceId()));
			}
			if (existing.getKeyPairName() == null) {
				existing.setKeyPairName(AwsDiscoveryEmulator.EMULATED_KEY_PAIR_NAME);
			}
			// The instance is saved before the volume step because the volume uuid is built from
			// the instance's database id.
			existing = this.gr.save(existing);
			// Reused instances get their root volume and network ensured as well.
			this.ensureEc2Volume(existing);
			this.ensureNetwork(existing, region, subnet);
			return existing;
		}
		// The zone comes from findOrCreateAvailabilityZone again, which finds the zone created
		// earlier in the refresh and bumps its updated time. The size, 107374182400, is 100 ×
		// 1024³ bytes, matching the 100 GB root volume.
		Ec2Instance instance = new Ec2Instance().setRegion(region)
				.setAvailabilityZone(this.findOrCreateAvailabilityZone(
						this.gr.reattach(region.getDiscoveryItem()), region))
				.setUuid(uuid).setName(instanceId + " (Emulated EC2 " + index + ")")
				.setNameTag("Emulated EC2 " + index).setInstanceId(instanceId)
				.setState(Ec2Instance.STATE.RUNNING).setPublicIp(EmulatedAwsEc2Cloud.syntheticIp(instanceId))
				.setKeyPairName(AwsDiscoveryEmulator.EMULATED_KEY_PAIR_NAME)
				.setSize(107374182400L)
				.setMemorySize(8192L).setCoreCount(2)
				.setInstanceType(AwsDiscoveryEmulator.EMULATED_INSTANCE_TYPE)
				.setVirtualizationType("hvm").setAdded(now).setUpdated(now);
		instance.setCondition(Hierarchical.CONDITION.NORMAL);
		// Only the saved instance has the database id that ensureEc2Volume and ensureNetwork need.
		Ec2Instance saved = this.gr.save(instance);
		this.ensureEc2Volume(saved);
		this.ensureNetwork(saved, region, subnet);
		return saved;
	}

	/**
	 * Gives the instance the product subnet and the emulated security group where they are
	 * missing, creating the security group (or linking it to the VPC) when needed.
	 */
	private void ensureNetwork(Ec2Instance instance, final Region region, final Subnet subnet) {
		try {
			// All network changes run in one write. The subnet, discovery item and instance are
			// reattached inside it before use.
			this.gr.write(() -> {
				Subnet attachedSubnet = this.gr.reattach(subnet);
				Vpc vpc = attachedSubnet.getVpc();
				// The same uuid helper is used as in discoverInstance, so both paths share one
				// security group row per item and region.
				String securityGroupUuid = EmulatedDiscoveryService.securityGroupUuid(
						this.gr.reattach(region.getDiscoveryItem()), region.getUuid());
				SecurityGroup securityGroup = this.gr.getSingleByAttribute(SecurityGroup.class,
						Restriction.NAME_ASC_CI, "uuid", securityGroupUuid);
				DateTime now = DatetimeUtils.getCurrentDatetime();
				// There are three cases. A missing group is created with the subnet's VPC and
				// group id "sg-emu-eu-central-1". A group without a VPC is linked to it. Otherwise
				// the group is left unchanged.
				if (securityGroup == null) {
					securityGroup = new SecurityGroup().setUuid(securityGroupUuid).setName("emu-sg")
							.setGroupId("sg-emu-" + region.getUuid()).setRegion(region)
							.setVpc(vpc).setAdded(now).setUpdated(now);
					securityGroup.setCondition(Hierarchical.CONDITION.NORMAL);
					securityGroup = this.gr.save(securityGroup);
				}
				else if (securityGroup.getVpc() == null) {
					securityGroup.setVpc(vpc).setUpdated(now);
					securityGroup = this.gr.save(securityGroup);
				}

				Ec2Instance attached = this.gr.reattach(instance);
				// A subnet or security group list already on the instance is never replaced, and
				// the instance is saved only when something was filled in.
				boolean changed = false;
				if (attached.getSubnet() == null) {
					attached.setSubnet(attachedSubnet);
					changed = true;
				}
				if (attached.getSecurityGroups() == null || attached.getSecurityGroups().isEmpty()) {
					List<SecurityGroup> securityGroups = new ArrayList<>();
					securityGroups.add(securityGroup);
					attached.setSecurityGroups(securityGroups);
					changed = true;
				}
				if (changed) {
					this.gr.save(attached);
				}
			});
		}
		catch (Exception e) {
			// Any failure inside the write is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/** Ensures the instance has its emulated root volume. */
	private void ensureEc2Volume(Ec2Instance instance) {
		// The uuid and volume id come from the instance's database id. For example, id 42 gives
		// "emu-aws-vol-42-0" and "vol-emu000000000000042".
		final String uuid = "emu-aws-vol-" + instance.getId() + "-0";
		Volume existing = this.gr.getSingleByAttribute(Volume.class, Restriction.NAME_ASC_CI,
				"uuid", uuid);
		if (existing != null) {
			// An existing volume is returned untouched; its updated time and condition are not
			// refreshed.
			return;
		}
		DateTime now = DatetimeUtils.getCurrentDatetime();
		// The new volume is a 100 GB root volume on /dev/sda1, the same device and size that
		// discoverSavepoint reports for its root disk.
		Volume volume = new Volume().setEc2Instance(instance).setUuid(uuid)
				.setName("vol-emu-" + instance.getId())
				.setVolumeId("vol-emu" + String.format("%015d", instance.getId()))
				.setSizeInGb(100L)
				.setDevice("/dev/sda1")
				.setIsRoot(true)
				.setAdded(now)
				.setUpdated(now);
		volume.setCondition(Hierarchical.CONDITION.NORMAL);
		this.gr.save(volume);
	}

}
