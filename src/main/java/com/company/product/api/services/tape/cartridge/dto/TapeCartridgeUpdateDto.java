package com.company.product.api.services.tape.cartridge.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Tape cartridge update, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeUpdateDto {

    private Long[] ids;
    private String label;
    private Long locationId;
    private Long mediaPoolId;
}
