package com.company.product.api.services.job.management.dto;

/**
 * Replica state, as sent to and from the UI.
 */
public class ReplicaStateDto {


}
