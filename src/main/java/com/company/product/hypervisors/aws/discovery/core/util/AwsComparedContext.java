package com.company.product.hypervisors.aws.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The difference between a discovered and a stored inventory: what to insert, delete and update.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsComparedContext {

    private AwsDiscoveryContext insertContext;

    private AwsDiscoveryContext deleteContext;

    private AwsDiscoveryContext updateContext;
}
