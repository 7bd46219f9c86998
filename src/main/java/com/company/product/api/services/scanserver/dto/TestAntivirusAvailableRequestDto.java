package com.company.product.api.services.scanserver.dto;

import com.company.product.api.services.recovery.call.CreateAgentRequest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TestAntivirusAvailableRequestDto {

    private Long scanServerId;
    private CreateAgentRequest createAgentRequest;
    private String scanServerName;
    private String requestUuid;
}
