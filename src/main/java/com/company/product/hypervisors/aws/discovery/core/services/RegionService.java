package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stored regions of AWS accounts.
 */
@Service
public class RegionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The regions of the account, in Restriction.NAME_ASC_CI order.
     */
    public List<Region> get(AwsDiscoveryItem di) throws RegionServiceException {
        try {
            return gr.getMultipleByAttribute(Region.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    /**
     * The region of the account with the given AWS region id (the uuid), or null.
     */
    public Region get(AwsDiscoveryItem di, String regionUuid) throws RegionServiceException {
        try {
            return gr.getSingleByAttribute(Region.class, null, "discoveryItem", di, "uuid", regionUuid);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    public Region get(Long id) throws RegionServiceException {
        try {
            return id == null ? null : gr.get(Region.class, id);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    /**
     * The number of EC2 instances and AMIs stored under the region.
     */
    public int countDescendants(Region region) throws RegionServiceException {
        try {
            return gr.getInstanceCount(Ec2Instance.class, null, "region", region)
                    + gr.getInstanceCount(Ami.class, null, "region", region);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }
}
