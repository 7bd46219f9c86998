package com.company.product.api.hypervisors.aws.globalsearch.dto.replica;

public class ReplicaAwsInfoDto {
}
