package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetDriveInfoRequest {
	private PluginTapeDriveIdentifier drive;

	public GetDriveInfoRequest() {
	}

	public GetDriveInfoRequest(PluginTapeDriveIdentifier drive) {
		this.drive = drive;
	}
}
