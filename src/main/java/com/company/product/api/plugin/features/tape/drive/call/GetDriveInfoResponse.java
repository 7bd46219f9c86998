package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetDriveInfoResponse {
	private TapeCartridge cartridge;
}
