package com.company.product.api.plugin.features.tape.library.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EraseCartridgeRequest {
	private Object value;
	private Object value1;
	private Object eraseType;

	public EraseCartridgeRequest(Object value, Object value1, Object eraseType) {
		this.value = value;
		this.value1 = value1;
		this.eraseType = eraseType;
	}
}
