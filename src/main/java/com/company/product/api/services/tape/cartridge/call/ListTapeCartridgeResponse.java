package com.company.product.api.services.tape.cartridge.call;

import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of tape cartridges, their total count and the number of tape devices.
 */
@Getter
@AllArgsConstructor
public class ListTapeCartridgeResponse {

    private final List<TapeCartridgeDto> cartridges;
    private final long totalCount;
    private final int tapeDeviceCount;
}
