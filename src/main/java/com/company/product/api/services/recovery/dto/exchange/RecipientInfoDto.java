package com.company.product.api.services.recovery.dto.exchange;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A recipient of a mail or calendar entry.
 */
@Getter
@AllArgsConstructor
public class RecipientInfoDto {

    private final String name;
    private final String address;
    private final String type;
}
