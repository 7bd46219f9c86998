package com.company.product.api.plugin.features.tape.library.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InitializeCartridgeRequest {
	private String cartridgeUuid;
	private String previousCartridgeUuid;
}
