package com.company.product.api.plugin.plugins.hyperv.job.common;

import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;

public class TargetHostInfo extends HypervHypervisorHostInfo {
}
