package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * State of a file-level recovery session: its state, its downloads and the application sessions
 * opened in it.
 */
@Getter
@AllArgsConstructor
public class FlrSessionStateDto {

    private final ApiConstants.RECOVERY_SESSION_STATE state;
    private final String lastDownloadOperationId;
    private final boolean activeDownloads;
    private final boolean downloadStarted;
    private final List<OlrSessionInfoDto> olrSessions;
}
