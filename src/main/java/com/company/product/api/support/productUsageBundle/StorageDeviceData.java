package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StorageDeviceData {
	private Object value;

	public StorageDeviceData() {
	}

	public StorageDeviceData(Object value) {
		this.value = value;
	}
}
