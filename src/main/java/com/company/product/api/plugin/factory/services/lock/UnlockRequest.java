package com.company.product.api.plugin.factory.services.lock;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UnlockRequest {
	private Object lockHolder;

	public UnlockRequest(Object lockHolder) {
		this.lockHolder = lockHolder;
	}
}
