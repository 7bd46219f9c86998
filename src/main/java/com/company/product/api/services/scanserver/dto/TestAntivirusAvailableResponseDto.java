package com.company.product.api.services.scanserver.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TestAntivirusAvailableResponseDto {

    private boolean success;
    private String reason;
    private String requestUuid;
    private String agentSessionUuid;
}
