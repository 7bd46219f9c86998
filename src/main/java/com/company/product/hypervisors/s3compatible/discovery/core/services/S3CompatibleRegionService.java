package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class S3CompatibleRegionService {
    @Autowired
    private GenericResolver gr;

    /**
     * Returns all regions of the discovery item in Restriction.NAME_ASC_CI order.
     */
    public List<S3CompatibleRegion> get(S3CompatibleDiscoveryItem di) {
        return gr.getMultipleByAttribute(S3CompatibleRegion.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
    }
}
