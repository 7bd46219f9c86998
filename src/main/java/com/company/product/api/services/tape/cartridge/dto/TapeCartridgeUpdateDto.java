package com.company.product.api.services.tape.cartridge.dto;

public class TapeCartridgeUpdateDto {


}
