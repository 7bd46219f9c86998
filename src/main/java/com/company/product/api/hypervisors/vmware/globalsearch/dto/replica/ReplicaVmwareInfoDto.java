package com.company.product.api.hypervisors.vmware.globalsearch.dto.replica;

public class ReplicaVmwareInfoDto {
}
