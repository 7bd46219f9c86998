package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Shared base for the AWS discovery operations.
 */
public abstract class AbstractAwsDiscoveryOperation extends AbstractDiscoveryOperation {
}
