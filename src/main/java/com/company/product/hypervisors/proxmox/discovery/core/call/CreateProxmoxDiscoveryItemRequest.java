/*
 * Holds the fields a caller supplies to create a Proxmox discovery item. Lombok generates a
 * no-argument constructor, getters and setters, and with chained accessors each setter returns
 * this, so calls chain as new CreateProxmoxDiscoveryItemRequest().setName(n).setPort(p).
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The CreateProxmoxDiscoveryItemRequest Resource Bean
 */
@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class CreateProxmoxDiscoveryItemRequest {
    private String name;
    private ProxmoxDiscoveryItem.TYPE type;
    private String host;
    private String username;
    private String password;
    private Integer port;
    private Integer sshPort;
    private String temporaryFileLocation;
    private String proxyTransporterVid;
    private String credentialVid;
    private String loginCredentialVid;
    private String apiToken;
}
