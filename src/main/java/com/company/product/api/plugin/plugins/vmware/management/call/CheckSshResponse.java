package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CheckSshResponse {
	private boolean success;
	private Boolean supported;
}
