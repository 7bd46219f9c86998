package com.company.product.api.plugin.plugins.vmware.management.call;

public class CheckSshRequest {
}
