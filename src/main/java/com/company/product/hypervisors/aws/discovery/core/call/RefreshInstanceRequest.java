package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to refresh a stored EC2 instance from EC2.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshInstanceRequest {

    private Ec2Instance ec2Instance;
}
