package com.company.product.hypervisors.quobject.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The account name and the endpoint whose certificate a connection check reads.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConnectRequest {

    private String name;

    private String endpoint;
}
