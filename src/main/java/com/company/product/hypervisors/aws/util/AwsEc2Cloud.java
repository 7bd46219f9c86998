package com.company.product.hypervisors.aws.util;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AttributeBooleanValue;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;

/**
 * EC2 calls made for one account in one region: instance power and lifecycle, and the network the
 * product creates for its transporters.
 */
public class AwsEc2Cloud {

    static final String PRODUCT_VPC_CIDR = "10.0.0.0/16";

    static final String PRODUCT_SUBNET_CIDR = "10.0.0.0/24";

    private static final long POLL_INTERVAL_MS = 5000;

    private static final int MAX_POLLS = 120;

    protected final AwsDiscoveryItem di;

    protected final String regionId;

    protected final Alerter alerter;

    protected final BrandingResolver brandingResolver;

    protected final VolatileObjectService volatileObjectService;

    private Ec2Client ec2;

    public AwsEc2Cloud(AwsDiscoveryItem di, String regionId, Alerter alerter, BrandingResolver brandingResolver,
            VolatileObjectService volatileObjectService) {
        this.di = di;
        this.regionId = regionId;
        this.alerter = alerter;
        this.brandingResolver = brandingResolver;
        this.volatileObjectService = volatileObjectService;
    }

    /**
     * The EC2 client of the account's region, built on first use.
     */
    public synchronized Ec2Client getEc2() {
        if (ec2 == null) {
            ec2 = Ec2Client.builder()
                    .region(Region.of(regionId))
                    .credentialsProvider(StaticCredentialsProvider.create(
                            AwsBasicCredentials.create(di.getAccessKey(), di.getSecretAccessKey())))
                    .build();
        }
        return ec2;
    }

    /**
     * The instance as EC2 describes it now, or null when EC2 does not know the id.
     */
    public Instance getInstance(String instanceId) {
        try {
            DescribeInstancesResponse response = getEc2().describeInstances(r -> r.instanceIds(instanceId));
            return response.reservations().stream()
                    .flatMap(reservation -> reservation.instances().stream())
                    .findFirst()
                    .orElse(null);
        } catch (Ec2Exception e) {
            if ("InvalidInstanceID.NotFound".equals(e.awsErrorDetails().errorCode())) {
                return null;
            }
            throw e;
        }
    }

    private InstanceStateName getState(String instanceId) {
        Instance instance = getInstance(instanceId);
        return instance == null ? null : instance.state().name();
    }

    /**
     * True while the instance exists and is neither terminated nor being terminated.
     */
    public boolean isAlive(String instanceId) {
        InstanceStateName state = getState(instanceId);
        return state != null && state != InstanceStateName.TERMINATED && state != InstanceStateName.SHUTTING_DOWN;
    }

    public boolean isRunning(String instanceId) {
        return getState(instanceId) == InstanceStateName.RUNNING;
    }

    public boolean isStopped(String instanceId) {
        return getState(instanceId) == InstanceStateName.STOPPED;
    }

    /**
     * Starts the instance. Unless initiateOnly is set, waits until it runs and, with waitForStatusOk,
     * until its status checks pass.
     */
    public void start(String instanceId, boolean waitForStatusOk, boolean initiateOnly, ProgressListener pl)
            throws InterruptedException {
        getEc2().startInstances(r -> r.instanceIds(instanceId));
        if (initiateOnly) {
            return;
        }
        waitForState(instanceId, InstanceStateName.RUNNING, pl);
        if (waitForStatusOk) {
            getEc2().waiter().waitUntilInstanceStatusOk(r -> r.instanceIds(instanceId));
        }
    }

    /**
     * Stops the instance; unless initiateOnly is set, waits until it is stopped.
     */
    public void stop(String instanceId, boolean initiateOnly, ProgressListener pl) throws InterruptedException {
        getEc2().stopInstances(r -> r.instanceIds(instanceId));
        if (!initiateOnly) {
            waitForState(instanceId, InstanceStateName.STOPPED, pl);
        }
    }

    /**
     * Terminates the instance and waits for it to be gone, then deletes the key pair and the
     * security group that are given (null skips them).
     */
    public AwsTerminationResult terminate(String instanceId, String keyPairName, String securityGroupId, ProgressListener pl)
            throws InterruptedException {
        AwsTerminationResult result = new AwsTerminationResult();
        if (getInstance(instanceId) != null) {
            getEc2().terminateInstances(r -> r.instanceIds(instanceId));
            waitForState(instanceId, InstanceStateName.TERMINATED, pl);
        }
        result.setInstanceTerminated(!isAlive(instanceId));
        if (keyPairName != null) {
            getEc2().deleteKeyPair(r -> r.keyName(keyPairName));
            result.setKeyPairDeleted(true);
        }
        if (securityGroupId != null && result.isInstanceTerminated()) {
            getEc2().deleteSecurityGroup(r -> r.groupId(securityGroupId));
            result.setSecurityGroupDeleted(true);
        }
        return result;
    }

    /**
     * Creates a VPC with one public subnet (internet gateway and default route) for the product's
     * transporters, both named after the product.
     *
     * @return the VPC id and the subnet id
     */
    public Pair<String, String> createProductNetwork() {
        String name = brandingResolver.getProductName();
        String vpcId = getEc2().createVpc(r -> r.cidrBlock(PRODUCT_VPC_CIDR)
                .tagSpecifications(nameTag(ResourceType.VPC, name))).vpc().vpcId();
        getEc2().modifyVpcAttribute(r -> r.vpcId(vpcId).enableDnsHostnames(AttributeBooleanValue.builder().value(true).build()));

        String subnetId = getEc2().createSubnet(r -> r.vpcId(vpcId).cidrBlock(PRODUCT_SUBNET_CIDR)
                .tagSpecifications(nameTag(ResourceType.SUBNET, name))).subnet().subnetId();
        getEc2().modifySubnetAttribute(r -> r.subnetId(subnetId).mapPublicIpOnLaunch(AttributeBooleanValue.builder().value(true).build()));

        String gatewayId = getEc2().createInternetGateway(r -> r.tagSpecifications(nameTag(ResourceType.INTERNET_GATEWAY, name)))
                .internetGateway().internetGatewayId();
        getEc2().attachInternetGateway(r -> r.vpcId(vpcId).internetGatewayId(gatewayId));

        List<String> routeTableIds = getEc2().describeRouteTables(r -> r.filters(f -> f.name("vpc-id").values(vpcId)))
                .routeTables().stream().map(t -> t.routeTableId()).toList();
        for (String routeTableId : routeTableIds) {
            getEc2().createRoute(r -> r.routeTableId(routeTableId).destinationCidrBlock("0.0.0.0/0").gatewayId(gatewayId));
        }
        return new ImmutablePair<>(vpcId, subnetId);
    }

    private static TagSpecification nameTag(ResourceType type, String name) {
        return TagSpecification.builder().resourceType(type).tags(Tag.builder().key("Name").value(name).build()).build();
    }

    private void waitForState(String instanceId, InstanceStateName wanted, ProgressListener pl) throws InterruptedException {
        for (int i = 0; i < MAX_POLLS; i++) {
            if (pl != null && pl.isStopped()) {
                return;
            }
            InstanceStateName state = getState(instanceId);
            if (state == wanted || (state == null && wanted == InstanceStateName.TERMINATED)) {
                return;
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }
}
