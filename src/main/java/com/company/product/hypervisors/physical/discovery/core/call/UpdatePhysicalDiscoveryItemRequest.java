package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The create fields plus the item being updated and a confirmed flag; fields never set stay null.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class UpdatePhysicalDiscoveryItemRequest {
    private PhysicalDiscoveryItem discoveryItem;
    private String name;
    private String host;
    private Integer sshPort;
    private String username;
    private String password;
    private String credentialVid;
    private Boolean useExistingAgent;
    private Boolean confirmed;
    private String proxyTransporterVid;
}
