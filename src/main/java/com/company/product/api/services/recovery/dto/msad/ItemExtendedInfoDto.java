package com.company.product.api.services.recovery.dto.msad;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The attributes of an Active Directory object.
 */
@Getter
@AllArgsConstructor
public class ItemExtendedInfoDto extends OlrExtendedInfoDto {

    private final List<PropertyDto> properties;
}
