package com.company.product.services.tape.cartridge.mining.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the tape cartridge listing query: the id of a cartridge that matches.
 */
@Getter
@Setter
public class TapeCartridgeResultTransformer {

    private Long id;
}
