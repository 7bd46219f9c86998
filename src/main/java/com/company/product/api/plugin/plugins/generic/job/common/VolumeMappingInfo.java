package com.company.product.api.plugin.plugins.generic.job.common;

public class VolumeMappingInfo {
}
