package com.company.product.api.services.tape.cartridge.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tape cartridge as the UI lists it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeDto {

    private Long id;
    private String vid;
    private String name;
    private String label;
}
