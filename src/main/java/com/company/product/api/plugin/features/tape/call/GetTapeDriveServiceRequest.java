package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.TapeConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetTapeDriveServiceRequest {
	private PluginTapeDriveIdentifier drive;
	private TransporterHostInfo hostInfo;
	private Integer blockSize;
	private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
}
