package com.company.product.api.services.tape.cartridge.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeUpdateDto {

    private Long[] ids;
    private String label;
    private Long locationId;
    private Long mediaPoolId;
}
