package com.company.product.hypervisors.aws.inventory.facade.type;

import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.constants.CommonConstants;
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
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The AWS inventory types ({@link AwsConstants.TYPE}): the account is the discovery item. A type without a model class resolves only by name or UUID.
 */
@Component
public class AwsInventoryTypeProvider extends AbstractInventoryTypeProvider {

    private static final Map<AwsConstants.TYPE, Class> CLASSES = new HashMap<>();

    static {
        CLASSES.put(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, AwsDiscoveryItem.class);
        CLASSES.put(AwsConstants.TYPE.AWS_REGION, Region.class);
        CLASSES.put(AwsConstants.TYPE.AWS_EC2INSTANCE, Ec2Instance.class);
        CLASSES.put(AwsConstants.TYPE.AWS_AMI, Ami.class);
        CLASSES.put(AwsConstants.TYPE.AWS_VOLUME, Volume.class);
        CLASSES.put(AwsConstants.TYPE.AWS_BUCKET, Bucket.class);
        CLASSES.put(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, AvailabilityZone.class);
        CLASSES.put(AwsConstants.TYPE.AWS_VPC, Vpc.class);
        CLASSES.put(AwsConstants.TYPE.AWS_SUBNET, Subnet.class);
        CLASSES.put(AwsConstants.TYPE.AWS_SECURITY_GROUP, SecurityGroup.class);
        CLASSES.put(AwsConstants.TYPE.AWS_KEY_PAIR, KeyPair.class);
        CLASSES.put(AwsConstants.TYPE.AWS_NETWORK_INTERFACE, NetworkInterface.class);
        CLASSES.put(AwsConstants.TYPE.AWS_TAG, Tag.class);
        CLASSES.put(AwsConstants.TYPE.AWS_BACKUP_OBJECT_PHY, AwsPluginBackupObject.class);

        InventoryTypeService.addProvider(new AwsInventoryTypeProvider());
    }

    public AwsInventoryTypeProvider() {
        super(AwsConstants.TYPE.values(), CLASSES, CommonConstants.HvType.AWS);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return Set.of(AwsConstants.TYPE.AWS_DISCOVERY_ITEM.getTypeName());
            case VM:
                return Set.of(AwsConstants.TYPE.AWS_EC2INSTANCE.getTypeName(), AwsConstants.TYPE.AWS_AMI.getTypeName());
            case NETWORK:
                return Set.of(AwsConstants.TYPE.AWS_SUBNET.getTypeName());
            case VOLUME:
                return Set.of(AwsConstants.TYPE.AWS_VOLUME.getTypeName());
            default:
                return Collections.emptySet();
        }
    }
}
