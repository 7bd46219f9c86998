package com.company.product.emulation.plugin.aws.util;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.emulation.plugin.aws.discovery.AwsDiscoveryEmulator;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceState;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;

/**
 * An {@link AwsEc2Cloud} that makes no EC2 call: instances live in an in-memory power state table
 * (every instance the emulator reports starts running), and the product network, key pairs and
 * public addresses are synthetic and derived from their ids so that repeated calls agree.
 */
public class EmulatedAwsEc2Cloud extends AwsEc2Cloud {

	/** Power state of each emulated instance, shared by all clouds of the process. */
	private static final Map<String, InstanceStateName> STATES = new ConcurrentHashMap<>();

	public EmulatedAwsEc2Cloud(AwsDiscoveryItem di, String regionId, Alerter alerter, BrandingResolver brandingResolver,
			VolatileObjectService volatileObjectService) {
		super(di, regionId, alerter, brandingResolver, volatileObjectService);
	}

	/** The id of the product VPC in the emulated region. */
	public static String productVpcId(String regionUuid) {
		return "vpc-emu-" + regionUuid;
	}

	/** The id of the product subnet in the emulated region. */
	public static String productSubnetId(String regionUuid) {
		return "subnet-emu-" + regionUuid;
	}

	/**
	 * A public address for the instance in the documentation range 203.0.113.0/24, always the same
	 * for the same id.
	 */
	public static String syntheticIp(String instanceId) {
		int hash = instanceId == null ? 0 : instanceId.hashCode();
		// Hosts 1..254 only, so neither the network nor the broadcast address is returned.
		int host = Math.floorMod(hash, 254) + 1;
		return "203.0.113." + host;
	}

	/**
	 * Stands in for EC2's key pair creation: a new RSA key whose material and fingerprint are built as
	 * EC2 builds them. A name that already exists fails with EC2's duplicate error.
	 */
	public static CreateKeyPairResponse emulatedKeyPair(String keyPairName, boolean alreadyExists) {
		if (alreadyExists) {
			throw (Ec2Exception) Ec2Exception.builder()
					.message("The keypair '" + keyPairName + "' already exists.")
					.statusCode(400)
					.awsErrorDetails(AwsErrorDetails.builder()
							.errorCode("InvalidKeyPair.Duplicate")
							.errorMessage("The keypair '" + keyPairName + "' already exists.")
							.serviceName("Ec2")
							.build())
					.build();
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			java.security.KeyPair keyPair = generator.generateKeyPair();
			byte[] privateKey = keyPair.getPrivate().getEncoded();
			String material = "-----BEGIN PRIVATE KEY-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(privateKey)
					+ "\n-----END PRIVATE KEY-----";
			// EC2 fingerprints the keys it creates with the SHA-1 of the DER private key.
			String fingerprint = HexFormat.ofDelimiter(":").formatHex(MessageDigest.getInstance("SHA-1").digest(privateKey));
			return CreateKeyPairResponse.builder()
					.keyName(keyPairName)
					.keyMaterial(material)
					.keyFingerprint(fingerprint)
					.keyPairId("key-emu" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
							.digest(keyPairName.getBytes(StandardCharsets.UTF_8))).substring(0, 17))
					.build();
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static InstanceStateName stateOf(String instanceId) {
		return STATES.getOrDefault(instanceId, InstanceStateName.RUNNING);
	}

	@Override
	public Instance getInstance(String instanceId) {
		if (instanceId == null) {
			return null;
		}
		InstanceStateName state = stateOf(instanceId);
		return Instance.builder()
				.instanceId(instanceId)
				.instanceType(AwsDiscoveryEmulator.EMULATED_INSTANCE_TYPE)
				.keyName(AwsDiscoveryEmulator.EMULATED_KEY_PAIR_NAME)
				.state(InstanceState.builder().name(state).build())
				// A stopped or terminated instance has no public address, as in EC2.
				.publicIpAddress(state == InstanceStateName.RUNNING ? syntheticIp(instanceId) : null)
				.publicDnsName(state == InstanceStateName.RUNNING ? "emu-" + instanceId + ".invalid" : null)
				.vpcId(productVpcId(regionId))
				.subnetId(productSubnetId(regionId))
				.build();
	}

	@Override
	public boolean isAlive(String instanceId) {
		InstanceStateName state = stateOf(instanceId);
		return state != InstanceStateName.TERMINATED && state != InstanceStateName.SHUTTING_DOWN;
	}

	@Override
	public boolean isRunning(String instanceId) {
		return stateOf(instanceId) == InstanceStateName.RUNNING;
	}

	@Override
	public boolean isStopped(String instanceId) {
		return stateOf(instanceId) == InstanceStateName.STOPPED;
	}

	@Override
	public void start(String instanceId, boolean waitForStatusOk, boolean initiateOnly, ProgressListener pl) {
		if (!isAlive(instanceId)) {
			throw incorrectState(instanceId, "start");
		}
		STATES.put(instanceId, InstanceStateName.RUNNING);
	}

	@Override
	public void stop(String instanceId, boolean initiateOnly, ProgressListener pl) {
		if (!isAlive(instanceId)) {
			throw incorrectState(instanceId, "stop");
		}
		STATES.put(instanceId, InstanceStateName.STOPPED);
	}

	@Override
	public AwsTerminationResult terminate(String instanceId, String keyPairName, String securityGroupId, ProgressListener pl) {
		STATES.put(instanceId, InstanceStateName.TERMINATED);
		AwsTerminationResult result = new AwsTerminationResult();
		result.setInstanceTerminated(true);
		result.setKeyPairDeleted(keyPairName != null);
		result.setSecurityGroupDeleted(securityGroupId != null);
		return result;
	}

	@Override
	public Pair<String, String> createProductNetwork() {
		return new ImmutablePair<>(productVpcId(regionId), productSubnetId(regionId));
	}

	private static Ec2Exception incorrectState(String instanceId, String action) {
		String message = "The instance '" + instanceId + "' is not in a state from which it can " + action + ".";
		return (Ec2Exception) Ec2Exception.builder()
				.message(message)
				.statusCode(400)
				.awsErrorDetails(AwsErrorDetails.builder()
						.errorCode("IncorrectInstanceState")
						.errorMessage(message)
						.serviceName("Ec2")
						.build())
				.build();
	}
}
