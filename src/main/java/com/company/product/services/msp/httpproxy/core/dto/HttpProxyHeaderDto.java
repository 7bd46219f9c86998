/*
 * Mutable holder for a proxy flag and a tenant UUID with chained setters; the no-argument
 * constructor leaves them false and null.
 */
package com.company.product.services.msp.httpproxy.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HttpProxyHeaderDto {
    private boolean proxy;
    private String tenantUuid;

    public HttpProxyHeaderDto() {
    }

    public HttpProxyHeaderDto(boolean proxy, String tenantUuid) {
        this.proxy = proxy;
        this.tenantUuid = tenantUuid;
    }
}
