package com.company.product.api.plugin.features.job.model;

public class LogicalStepInfo {
}
