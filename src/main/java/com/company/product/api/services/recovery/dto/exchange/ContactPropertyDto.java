package com.company.product.api.services.recovery.dto.exchange;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One typed value of a contact: a phone, a web site or an address.
 */
@Getter
@AllArgsConstructor
public class ContactPropertyDto {

    private final String type;
    private final String value;
}
