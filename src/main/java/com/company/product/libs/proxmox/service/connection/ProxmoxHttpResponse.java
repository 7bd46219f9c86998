package com.company.product.libs.proxmox.service.connection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The raw answer of an API call: the status code, its reason and the body.
 */
@Getter
@AllArgsConstructor
public class ProxmoxHttpResponse {

    private final int statusCode;
    private final String reason;
    private final String body;
}
