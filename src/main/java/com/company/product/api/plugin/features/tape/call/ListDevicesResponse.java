package com.company.product.api.plugin.features.tape.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListDevicesResponse {
	private Object drives;
	private Object libraries;
	private Object value;
	private Object value1;

	public ListDevicesResponse(Object value, Object value1) {
		this.value = value;
		this.value1 = value1;
	}
}
