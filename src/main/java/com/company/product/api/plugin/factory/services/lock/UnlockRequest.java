package com.company.product.api.plugin.factory.services.lock;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UnlockRequest {
	private Object lockHolder;

	public UnlockRequest(Object lockHolder) {
		this.lockHolder = lockHolder;
	}
}
