package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to discover the recovery point of a replica AMI and add it to the AMI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountSavepointsRequest {

    private AwsDiscoveryItem di;

    private String regionId;

    private Ami ami;

    private String replicaUuid;

    private String instanceType;
}
