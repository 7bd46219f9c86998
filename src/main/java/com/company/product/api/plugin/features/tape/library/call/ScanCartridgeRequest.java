package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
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
	private PluginTapeDriveIdentifier tapeDriveIdentifier;

	public ScanCartridgeRequest() {
	}

	public ScanCartridgeRequest(String uuid, PluginTapeDriveIdentifier tapeDriveIdentifier) {
		this.uuid = uuid;
		this.tapeDriveIdentifier = tapeDriveIdentifier;
	}
}
