package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stored VPCs.
 */
@Service
public class VpcService {

    @Autowired
    private GenericResolver gr;

    public List<Vpc> getByRegion(Region region) {
        return gr.getMultipleByAttribute(Vpc.class, null, "region", region);
    }
}
