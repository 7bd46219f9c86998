package com.company.product.api.plugin.factory.services.lock.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LockResponse {
	private boolean success;
	private Object lockHolder;
}
