package com.company.product.api.plugin.features.tape.library.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UnloadCartridgeRequest {
	private Object value;
	private Object value1;
	private Object value2;

	public UnloadCartridgeRequest(Object value, Object value1, Object value2) {
		this.value = value;
		this.value1 = value1;
		this.value2 = value2;
	}
}
