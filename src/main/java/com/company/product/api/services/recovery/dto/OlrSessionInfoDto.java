package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An application (object-level) session opened in a recovery session: where it is shown, the path
 * it reads and the application.
 */
@Getter
@AllArgsConstructor
public class OlrSessionInfoDto {

    private final String uiPath;
    private final String path;
    private final ApiConstants.RECOVERY_APP_TYPE appType;
}
