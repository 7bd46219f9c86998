package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The session that was opened and the operation that opens it.
 */
@Getter
@AllArgsConstructor
public class OpenSessionResultDto {

    private final String sessionUuid;
    private final String operationId;
}
