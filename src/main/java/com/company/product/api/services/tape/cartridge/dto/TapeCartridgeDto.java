package com.company.product.api.services.tape.cartridge.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeDto {

}
