package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * State of an agent recovery session and the application sessions opened in it.
 */
@Getter
@AllArgsConstructor
public class AgentSessionStateDto {

    private final ApiConstants.RECOVERY_SESSION_STATE state;
    private final List<OlrSessionInfoDto> olrSessions;
}
