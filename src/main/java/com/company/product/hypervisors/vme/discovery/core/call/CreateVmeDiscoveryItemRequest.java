/*
 * Holds the connection settings for a discovery item. Lombok generates getters and setters, and
 * the setters return the request so calls can be chained.
 */
package com.company.product.hypervisors.vme.discovery.core.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class CreateVmeDiscoveryItemRequest {

    private String name;
    private String host;
    private String username;
    private String password;
    private Integer port;
    private String proxyTransporterVid;

}
