package com.company.product.services.hypervisor.core.operation;

public class ManageStateOperation {
}
