package com.company.product.api.plugin.features.flr.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrOpenApplicationSessionRequest {
	private String path;

	public FlrOpenApplicationSessionRequest(String path) {
		this.path = path;
	}
}
