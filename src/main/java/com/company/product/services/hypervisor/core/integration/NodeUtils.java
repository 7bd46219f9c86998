package com.company.product.services.hypervisor.core.integration;

public class NodeUtils {
}
