package com.company.product.api.plugin.plugins.vmware.plugin;

import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;

public interface VmwarePlugin {
	EsxManagementService getEsxManagementService();

}
