package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An Exchange contact.
 */
@Getter
@AllArgsConstructor
public class ContactDto extends RecoverableItemDto {

    private final String emailAddress;
    private final String businessPhone;
    private final String cellPhone;
}
