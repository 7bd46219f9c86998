package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Result of an extended info request.
 */
@Getter
@AllArgsConstructor
public class OlrGetExtendedInfoResultDto {

    private final OlrExtendedInfoDto info;
}
