package com.company.product.services.multitenancy.core.operations;

public abstract class AbstractTenantOperation {
}
