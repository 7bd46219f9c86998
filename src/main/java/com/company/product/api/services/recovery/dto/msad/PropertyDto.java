package com.company.product.api.services.recovery.dto.msad;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One attribute of an Active Directory object.
 */
@Getter
@AllArgsConstructor
public class PropertyDto {

    private final String name;
    private final String value;
}
