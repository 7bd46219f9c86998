package com.company.product.services.tape.cartridge.facade;

import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import org.springframework.stereotype.Component;

/**
 * Turns a tape cartridge into the DTO the UI lists.
 */
@Component
public class TapeCartridgeDtoConverter {

    public TapeCartridgeDto toDto(TapeCartridge cartridge) {
        return new TapeCartridgeDto()
                .setId(cartridge.getId())
                .setVid(InventoryTypeService.toVid(cartridge))
                .setName(cartridge.getName())
                .setLabel(cartridge.getLabel());
    }
}
