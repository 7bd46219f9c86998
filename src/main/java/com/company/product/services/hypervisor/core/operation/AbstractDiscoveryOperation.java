package com.company.product.services.hypervisor.core.operation;

public abstract class AbstractDiscoveryOperation {
}
