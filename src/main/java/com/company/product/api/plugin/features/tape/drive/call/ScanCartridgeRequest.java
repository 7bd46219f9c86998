package com.company.product.api.plugin.features.tape.drive.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ScanCartridgeRequest {
	private com.company.product.api.plugin.misc.progress.ProgressListener progressListener;
	private com.company.product.api.plugin.misc.progress.StopCheckCallback stopCheckCallback;
}
