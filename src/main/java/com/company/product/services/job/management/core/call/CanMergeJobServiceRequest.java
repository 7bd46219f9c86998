package com.company.product.services.job.management.core.call;

public class CanMergeJobServiceRequest {
}
