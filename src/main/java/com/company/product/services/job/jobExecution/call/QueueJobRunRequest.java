package com.company.product.services.job.jobExecution.call;

public class QueueJobRunRequest {
}
