package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RequestInfo {
    private String connectionIdentifier;
    private String sourceHost;
    private String tenantUuid;
}
