package com.company.product.api.plugin.plugins.hyperv.job.replication;

public class VmReplicationMappingInfo {
}
