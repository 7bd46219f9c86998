package com.company.product.hypervisors.aws.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * Volatile objects of AWS: the instances and AMIs that site recovery makes (GENERIC objects,
 * identified by the id of the stored item). Removing one terminates the instance or deregisters
 * the AMI in AWS and forgets it in the inventory.
 */
@Service
public class AwsVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Names must match the object type string stored on the volatile object.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        GENERIC
    }

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType());
        switch (type) {
            case GENERIC:
                removeGeneric(vo);
                return;
            default:
                throw new FeatureNotSupportedException("AWS plugin objects are removed by the plugin job itself");
        }
    }

    /**
     * An item that is already gone from the inventory counts as removed.
     */
    private void removeGeneric(final VolatileObject vo) throws VolatileObjectServiceException {
        try {
            final Identifiable item = findItem(vo);
            if (item == null) {
                return;
            }
            final Object[] target = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    Identifiable local = gr.reattach(item);
                    Region region = local instanceof Ec2Instance ? ((Ec2Instance) local).getRegion() : ((Ami) local).getRegion();
                    AwsDiscoveryItem di = region.getDiscoveryItem();
                    String awsId = local instanceof Ec2Instance ? ((Ec2Instance) local).getInstanceId() : ((Ami) local).getAmiId();
                    return (T) new Object[] {di.getAccessKey(), di.getSecretAccessKey(), region.getUuid(), awsId};
                }
            });
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2((String) target[0], (String) target[1], (String) target[2])) {
                if (item instanceof Ec2Instance) {
                    ec2.terminateInstances(builder -> builder.instanceIds((String) target[3]));
                } else {
                    ec2.deregisterImage(builder -> builder.imageId((String) target[3]));
                }
            }
            gr.write(() -> {
                Identifiable local = gr.reattach(item);
                if (local != null) {
                    gr.remove(local);
                }
            });
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * The stored instance or AMI that the object stands for, null when it is gone or the object
     * names another type.
     */
    private Identifiable findItem(VolatileObject vo) {
        if (vo.getObjectId() == null) {
            return null;
        }
        Long id = Long.valueOf(vo.getObjectId());
        if (AwsConstants.TYPE.AWS_EC2INSTANCE.getTypeName().equals(vo.getObjectTypeId())) {
            return gr.get(Ec2Instance.class, id);
        }
        if (AwsConstants.TYPE.AWS_AMI.getTypeName().equals(vo.getObjectTypeId())) {
            return gr.get(Ami.class, id);
        }
        return null;
    }

    /**
     * The object's item is a child of its AWS account and of its region.
     */
    @Override
    public boolean isParentOf(final Identifiable parent, final VolatileObject vo) {
        if (!(parent instanceof AwsDiscoveryItem) && !(parent instanceof Region)) {
            return false;
        }
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    Identifiable item = findItem(vo);
                    if (item == null) {
                        return (T) Boolean.FALSE;
                    }
                    Region region = item instanceof Ec2Instance ? ((Ec2Instance) item).getRegion() : ((Ami) item).getRegion();
                    boolean isParent = parent instanceof Region
                            ? region.getId().equals(parent.getId())
                            : region.getDiscoveryItem().getId().equals(parent.getId());
                    return (T) Boolean.valueOf(isParent);
                }
            });
        } catch (Exception e) {
            alerter.error(e);
            return false;
        }
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return (SupportsVolatileObjectProcessing) plugin;
    }

    /**
     * AWS objects are reached with the account's keys, not through an endpoint, so there is none.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        return null;
    }
}
