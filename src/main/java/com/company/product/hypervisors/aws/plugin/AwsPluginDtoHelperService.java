/*
 * Static converters between the AWS hypervisor module's types and the plugin API's types.
 * toPluginType and toAwsType map the four AWS object kinds (AMI, volume, EC2 instance, instance
 * snapshot) in opposite directions and throw FeatureNotSupportedException for any other value.
 * toAwsPluginType packs a transporter host record, its AWS deployment info and a lock into the
 * host info passed to the plugin.
 */
package com.company.product.hypervisors.aws.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Service;

@Service
public class AwsPluginDtoHelperService {

    /**
     * Inverse of toAwsType: a kind added to one mapping must be added to the other, or a round
     * trip fails with FeatureNotSupportedException.
     */
    public static PluginConstants.PluginType toPluginType(AwsConstants.TYPE type) {
        switch (type) {
            case AWS_AMI:
                return Constants.TYPE.AMI;
            case AWS_VOLUME:
                return Constants.TYPE.VOLUME;
            case AWS_EC2INSTANCE:
                return Constants.TYPE.INSTANCE;
            case AWS_EC2INSTANCE_SNAPSHOT:
                return Constants.TYPE.SNAPSHOT;
            default:
                // A null type never reaches this branch, because switching on a null enum throws
                // NullPointerException first.
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * The result is typed as HasTypeId, but each branch returns an AwsConstants.TYPE constant.
     */
    public static HasTypeId toAwsType(Constants.TYPE type) {
        switch (type) {
            case AMI:
                return AwsConstants.TYPE.AWS_AMI;
            case VOLUME:
                return AwsConstants.TYPE.AWS_VOLUME;
            case INSTANCE:
                return AwsConstants.TYPE.AWS_EC2INSTANCE;
            case SNAPSHOT:
                return AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * The host must carry AWS deployment info with an EC2 instance and runtime info, since each is
     * dereferenced without a null check.
     */
    public static AwsTransporterHostInfo toAwsPluginType(TransporterHost transporterHost, Alerter alerter, Lock lock) {
        AwsDeploymentInfo awsDeploymentInfo = transporterHost.getAwsDeploymentInfo();
        final String instanceId = awsDeploymentInfo.getEc2Instance().getInstanceId();

        // A credential is built only when key material exists; otherwise the plugin host info gets
        // a null credential. Its host list holds just this transporter's host.
        Credential credential = null;
        if (awsDeploymentInfo.getKeyMaterial() != null) {
            credential = new Credential(CollectionUtils.arl(transporterHost.getHost()),
                    awsDeploymentInfo.getUserName(),
                    awsDeploymentInfo.getKeyMaterial(), null);
        }
        // Arguments are positional, so their order must match the AwsTransporterHostInfo
        // constructor exactly.
        return new AwsTransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                instanceId,
                credential, lock,
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),

                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                awsDeploymentInfo.getSshPort(),
                Boolean.valueOf(transporterHost.getIsProxyTransporter()),

                transporterHost.getPublicIp(), transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
    }
}
