package com.company.product.api.services.globalsearch.dto.replica;

public class ReplicaInfoDto {
}
