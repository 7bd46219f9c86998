package com.company.product.api.plugin.plugins.nutanix.job.common;

public class TargetHostInfo {
}
