package com.company.product.api.services.job.summary.dto;

public class GetProcessedVmsResponse {


}
