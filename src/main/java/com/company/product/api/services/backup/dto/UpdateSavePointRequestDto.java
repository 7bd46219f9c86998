package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to update save point.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateSavePointRequestDto {

    private Long savePointId;
    private ApiConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private Boolean expired;
    private String description;
}
