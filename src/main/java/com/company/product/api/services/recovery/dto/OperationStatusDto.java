package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Operation status, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OperationStatusDto {

    private String id;
    private ApiConstants.RECOVERY_OPERATION_STATE state;
    private String reason;
    private Integer progress;
    private Boolean found;
    private String reasonHint;
}
