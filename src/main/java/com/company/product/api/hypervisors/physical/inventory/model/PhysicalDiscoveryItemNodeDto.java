package com.company.product.api.hypervisors.physical.inventory.model;

public class PhysicalDiscoveryItemNodeDto {
}
