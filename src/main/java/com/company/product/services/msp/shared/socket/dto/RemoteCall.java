/*
 * Serializable carrier for one remote call: action and method strings, arbitrary parameters,
 * tenant uuid, an optional HttpProxyRequest and call metadata. Lombok generates getters and
 * this-returning setters for chaining.
 */
package com.company.product.services.msp.shared.socket.dto;

import com.company.product.services.msp.httpproxy.core.call.HttpProxyRequest;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RemoteCall implements Serializable {

    private static final long serialVersionUID = 268153920056397705L;

    private String action;
    private String method;
    private Object parameters;
    private String tenantUuid;
    private HttpProxyRequest request;
    private SocketCallMetadata socketCallMetadata;
}
