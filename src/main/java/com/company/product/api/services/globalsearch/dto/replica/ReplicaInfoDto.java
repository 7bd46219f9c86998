package com.company.product.api.services.globalsearch.dto.replica;

/**
 * Base of the replica information of a global search result, one subclass per hypervisor.
 */
public class ReplicaInfoDto {
}
