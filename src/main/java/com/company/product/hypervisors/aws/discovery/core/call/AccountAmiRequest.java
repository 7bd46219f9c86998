package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to discover an AMI of the account and store it as the replica with the given uuid.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountAmiRequest {

    private AwsDiscoveryItem di;

    private String regionUuid;

    private String amiId;

    private String replicaUuid;
}
