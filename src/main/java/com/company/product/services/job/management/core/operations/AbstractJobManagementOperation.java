package com.company.product.services.job.management.core.operations;

public abstract class AbstractJobManagementOperation {
}
