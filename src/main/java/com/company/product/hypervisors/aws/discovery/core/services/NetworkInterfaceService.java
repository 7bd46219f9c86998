package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stored network interfaces.
 */
@Service
public class NetworkInterfaceService {

    @Autowired
    private GenericResolver gr;

    public List<NetworkInterface> getByEc2Instance(Ec2Instance ec2Instance) {
        return gr.getMultipleByAttribute(NetworkInterface.class, null, "ec2Instance", ec2Instance);
    }
}
