package com.company.product.api.services.job.summary.dto;

/**
 * Parameters of a request to get processed vms.
 */
public class GetProcessedVmsRequest {


}
