package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stored availability zones.
 */
@Service
public class AvailabilityZoneService {

    @Autowired
    private GenericResolver gr;

    public AvailabilityZone getByUuid(String uuid) throws AvailabilityZoneServiceException {
        try {
            return gr.getSingleByAttribute(AvailabilityZone.class, null, "uuid", uuid);
        } catch (Throwable t) {
            throw new AvailabilityZoneServiceException(t);
        }
    }

    public List<AvailabilityZone> getByRegion(Region region) throws AvailabilityZoneServiceException {
        try {
            return gr.getMultipleByAttribute(AvailabilityZone.class, null, "region", region);
        } catch (Throwable t) {
            throw new AvailabilityZoneServiceException(t);
        }
    }
}
