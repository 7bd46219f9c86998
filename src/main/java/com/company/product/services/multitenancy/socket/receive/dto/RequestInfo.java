package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.Getter;

/**
 * Where a request of a remote tenant came from: the tenant it names, the source host and the
 * connection it arrived on.
 */
@Getter
public class RequestInfo {
    private final String tenantUuid;
    private final String sourceHost;
    private final String connectionIdentifier;

    public RequestInfo(String tenantUuid, String sourceHost, String connectionIdentifier) {
        this.tenantUuid = tenantUuid;
        this.sourceHost = sourceHost;
        this.connectionIdentifier = connectionIdentifier;
    }
}
