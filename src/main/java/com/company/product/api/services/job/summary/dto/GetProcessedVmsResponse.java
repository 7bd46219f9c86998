package com.company.product.api.services.job.summary.dto;

/**
 * Answer to a request to get processed vms.
 */
public class GetProcessedVmsResponse {


}
