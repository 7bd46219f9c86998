package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the transporters deployed (or to be deployed) in AWS.
 */
@Service
public class AwsTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * The region a transporter runs in: its instance's region, otherwise the region of its
     * configured subnet, availability zone or auto-configured VPC.
     */
    static Region getRegion(AwsDeploymentInfo info) {
        if (info.getEc2Instance() != null) {
            return info.getEc2Instance().getRegion();
        }
        if (info.getSubnet() != null) {
            return info.getSubnet().getVpc().getRegion();
        }
        if (info.getAvailabilityZone() != null) {
            return info.getAvailabilityZone().getRegion();
        }
        return info.getRegion();
    }

    private List<TransporterHost> getAwsTransporters() {
        return gr.getAll(TransporterHost.class).stream()
                .filter(th -> th.getAwsDeploymentInfo() != null && getRegion(th.getAwsDeploymentInfo()) != null)
                .toList();
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByRegion(Region region) {
        return getAwsTransporters().stream()
                .filter(th -> Objects.equals(getRegion(th.getAwsDeploymentInfo()).getId(), region.getId()))
                .toList();
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(AwsDiscoveryItem di) {
        return getAwsTransporters().stream()
                .filter(th -> Objects.equals(getRegion(th.getAwsDeploymentInfo()).getDiscoveryItem().getId(), di.getId()))
                .toList();
    }
}
