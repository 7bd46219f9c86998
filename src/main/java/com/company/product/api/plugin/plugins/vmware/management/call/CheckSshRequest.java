package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckSshRequest {
	private String host;
	private Object value;

	public CheckSshRequest() {
	}

	public CheckSshRequest(Object value) {
		this.value = value;
	}
}
