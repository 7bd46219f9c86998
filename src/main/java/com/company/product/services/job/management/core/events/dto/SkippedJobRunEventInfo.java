package com.company.product.services.job.management.core.events.dto;

public class SkippedJobRunEventInfo {
}
