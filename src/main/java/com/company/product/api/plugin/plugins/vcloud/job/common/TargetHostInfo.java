package com.company.product.api.plugin.plugins.vcloud.job.common;

public class TargetHostInfo {
}
