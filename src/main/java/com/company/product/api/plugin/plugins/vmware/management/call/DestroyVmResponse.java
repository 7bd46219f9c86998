package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DestroyVmResponse {
	private boolean success;
	private ClusterServiceException exception;
}
