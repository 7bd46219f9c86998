package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetDriveInfoRequest {
	private StopCheckCallback stopCheckCallback;
	private boolean confirmEmptyDrive;
	private PluginTapeDriveIdentifier tapeDriveIdentifier;

	public GetDriveInfoRequest() {
	}

	public GetDriveInfoRequest(PluginTapeDriveIdentifier tapeDriveIdentifier) {
		this.tapeDriveIdentifier = tapeDriveIdentifier;
	}
}
