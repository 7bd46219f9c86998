package com.company.product.api.plugin.features.tape.drive.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetDriveInfoRequest {
	private Object value;

	public GetDriveInfoRequest() {
	}

	public GetDriveInfoRequest(Object value) {
		this.value = value;
	}
}
