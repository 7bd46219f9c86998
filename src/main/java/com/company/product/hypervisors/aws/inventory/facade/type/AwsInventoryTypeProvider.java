package com.company.product.hypervisors.aws.inventory.facade.type;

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
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The AWS inventory types ({@link AwsConstants.TYPE}): the account is the discovery item. A type without a model class resolves only by name or UUID.
 */
@Component
public class AwsInventoryTypeProvider implements InventoryTypeProvider {

    private static final Map<AwsConstants.TYPE, Class> CLASSES = new HashMap<>();

    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>();
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>();
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>();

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

        for (AwsConstants.TYPE type : AwsConstants.TYPE.values()) {
            Class clazz = CLASSES.get(type);
            TypeInfo typeInfo = TypeInfo.construct(type, clazz, "name." + type.name().toLowerCase().replace('_', '.'),
                    CommonConstants.HvType.AWS);
            if (clazz != null) {
                CLASS_TO_INFO.put(clazz, typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        InventoryTypeService.addProvider(new AwsInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public String resolveSubType(Class clazz, Object object) {
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        TypeInfo typeInfo = TYPE_NAME_TO_INFO.get(typeName);
        return typeInfo == null ? null : typeInfo.getDisplayName();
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
