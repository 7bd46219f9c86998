package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScanCartridgeResponse {
	private TapeCartridge cartridge;
	private Object backupObjects;
}
