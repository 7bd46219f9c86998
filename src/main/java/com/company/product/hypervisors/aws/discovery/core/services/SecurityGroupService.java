package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stored security groups.
 */
@Service
public class SecurityGroupService {

    @Autowired
    private GenericResolver gr;

    public SecurityGroup getByUuid(String uuid) throws SecurityGroupServiceException {
        try {
            return gr.getSingleByAttribute(SecurityGroup.class, null, "uuid", uuid);
        } catch (Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }

    public List<SecurityGroup> getByRegion(Region region) throws SecurityGroupServiceException {
        try {
            return gr.getMultipleByAttribute(SecurityGroup.class, null, "region", region);
        } catch (Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }
}
