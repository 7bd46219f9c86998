package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to discover one EC2 instance of the account and store it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountInstanceRequest {

    private AwsDiscoveryItem di;

    private String regionUuid;

    private String instanceId;
}
