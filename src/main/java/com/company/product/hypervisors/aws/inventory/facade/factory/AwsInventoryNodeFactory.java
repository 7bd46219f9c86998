package com.company.product.hypervisors.aws.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.aws.constants.AwsConstants;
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
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the AWS items. They have no node DTO classes of their own, so every node is
 * an {@link InventoryNodeImpl} carrying the item's type and the AWS hypervisor type; the extended
 * flag adds nothing. Accounts, regions, EC2 instances and their volumes and network interfaces
 * are replicable; the other resources are not.
 */
@Component
public class AwsInventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(AwsConstants.TYPE type, Hierarchical item, boolean replicable) {
        return new InventoryNodeImpl()
                .setType(type.getTypeName())
                .setHvType(ApiConstants.HvType.AWS.name())
                .setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setAccessible(item.isAccessible())
                .setReplicable(replicable);
    }

    protected InventoryNode create(AwsDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, discoveryItem, true)
                .setDescription(discoveryItem.getAccountId())
                .setSubType(discoveryItem.getType() != null ? discoveryItem.getType().name() : null);
    }

    protected InventoryNode create(Region region, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_REGION, region, true);
    }

    /**
     * The sub type is the instance's state; the description its instance id.
     */
    protected InventoryNode create(Ec2Instance instance, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_EC2INSTANCE, instance, true)
                .setDescription(instance.getInstanceId())
                .setSubType(instance.getState() != null ? instance.getState().name() : null);
    }

    protected InventoryNode create(Volume volume, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_VOLUME, volume, true);
    }

    protected InventoryNode create(NetworkInterface networkInterface, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_NETWORK_INTERFACE, networkInterface, true);
    }

    protected InventoryNode create(Ami ami, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_AMI, ami, false);
    }

    protected InventoryNode create(Bucket bucket, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_BUCKET, bucket, false);
    }

    protected InventoryNode create(AvailabilityZone availabilityZone, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, availabilityZone, false);
    }

    protected InventoryNode create(Vpc vpc, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_VPC, vpc, false);
    }

    protected InventoryNode create(Subnet subnet, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_SUBNET, subnet, false);
    }

    protected InventoryNode create(SecurityGroup securityGroup, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_SECURITY_GROUP, securityGroup, false);
    }

    protected InventoryNode create(KeyPair keyPair, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_KEY_PAIR, keyPair, false);
    }

    protected InventoryNode create(Tag tag, boolean fillInExtendedInfo) {
        return newNode(AwsConstants.TYPE.AWS_TAG, tag, false);
    }
}
