package com.company.product.api.plugin.plugins.hyperv.job.backup;

public class HypervMetadata {
}
