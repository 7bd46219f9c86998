package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ScanCartridgeRequest {
	private ProgressListener progressListener;
	private StopCheckCallback stopCheckCallback;
	private String uuid;

	public ScanCartridgeRequest() {
	}

	public ScanCartridgeRequest(String uuid) {
		this.uuid = uuid;
	}
}
