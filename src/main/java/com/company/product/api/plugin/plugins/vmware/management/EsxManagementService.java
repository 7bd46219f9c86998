package com.company.product.api.plugin.plugins.vmware.management;

import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;

public interface EsxManagementService {
	PowerOffVmResponse powerOffVm(PowerOffVmRequest powerOffVmRequest);

	DestroyVmResponse destroyVm(DestroyVmRequest destroyVmRequest);

	PowerOnVmResponse powerOnVm(PowerOnVmRequest powerOnVmRequest);

	CheckSshResponse checkSshSupport(CheckSshRequest checkSshRequest);

	CreateNetworkResponse createNetwork(CreateNetworkRequest createNetworkRequest);

}
