package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PowerOffVmResponse {
	private boolean success;
	private Exception exception;
}
