/*
 * Carries an existing VmeDiscoveryItem together with the values to apply to it. Lombok generates
 * getters and setters that return the request, so calls chain.
 */
package com.company.product.hypervisors.vme.discovery.core.call;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class UpdateVmeDiscoveryItemRequest {

    private VmeDiscoveryItem discoveryItem;
    private String name;
    private String host;
    private String username;
    private String password;
    private Integer port;
    private Boolean confirmed;
    private String proxyTransporterVid;

}
