package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

public class FlashBootMappingInfo {
}
