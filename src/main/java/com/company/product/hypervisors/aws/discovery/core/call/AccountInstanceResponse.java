package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The EC2 instance stored by an AccountInstanceRequest.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountInstanceResponse {

    private Ec2Instance ec2Instance;
}
