package com.company.product.api.plugin.factory.services.lock.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LockResponse {
	private boolean success;
	private Object lockHolder;
}
