package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeLibraryBackupLocation extends PluginTapeBackupLocation {
	private PluginTapeLibraryIdentifier libraryIdentifier;
	private PluginTapeDriveIdentifier driveIdentifier;
	private PluginTapeCartridgeIdentifier cartridgeIdentifier;
	private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
	private Long blockSize;
	private TransporterHostInfo transporterHostInfo;

	public PluginTapeLibraryBackupLocation(PluginTapeLibraryIdentifier libraryIdentifier, PluginTapeDriveIdentifier driveIdentifier, PluginTapeCartridgeIdentifier cartridgeIdentifier, TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression, Long blockSize, TransporterHostInfo transporterHostInfo) {
		this.libraryIdentifier = libraryIdentifier;
		this.driveIdentifier = driveIdentifier;
		this.cartridgeIdentifier = cartridgeIdentifier;
		this.cartridgeCompression = cartridgeCompression;
		this.blockSize = blockSize;
		this.transporterHostInfo = transporterHostInfo;
	}
}
