package com.company.product.api.plugin.features.tape.drive.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ScanCartridgeRequest {
	private Object progressListener;
	private Object stopCheckCallback;
}
