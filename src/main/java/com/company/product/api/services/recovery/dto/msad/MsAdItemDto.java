package com.company.product.api.services.recovery.dto.msad;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;

/**
 * An Active Directory object.
 */
@Getter
public class MsAdItemDto extends RecoverableItemDto {

    private final String description;
    private final String typeText;

    public MsAdItemDto(String name, String description, String typeText) {
        setName(name);
        this.description = description;
        this.typeText = typeText;
    }
}
