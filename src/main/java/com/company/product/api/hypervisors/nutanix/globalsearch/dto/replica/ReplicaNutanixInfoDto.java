package com.company.product.api.hypervisors.nutanix.globalsearch.dto.replica;

public class ReplicaNutanixInfoDto {
}
