package com.company.product.api.plugin.plugins.hyperv.job.common;

public class TargetHostInfo {
}
