package com.company.product.api.services.job.management.dto;

public class ReplicaStateDto {


}
