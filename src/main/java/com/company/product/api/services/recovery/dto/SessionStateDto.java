package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * State of a recovery session.
 */
@Getter
@AllArgsConstructor
public class SessionStateDto {

    private final ApiConstants.RECOVERY_SESSION_STATE state;
}
