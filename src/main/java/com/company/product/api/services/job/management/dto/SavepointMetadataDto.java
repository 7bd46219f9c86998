package com.company.product.api.services.job.management.dto;

/**
 * Savepoint metadata, as sent to and from the UI.
 */
public class SavepointMetadataDto {


}
