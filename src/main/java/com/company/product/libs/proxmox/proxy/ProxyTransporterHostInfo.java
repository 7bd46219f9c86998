package com.company.product.libs.proxmox.proxy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The transporter through which the API of a Proxmox host is reached.
 */
@Getter
@AllArgsConstructor
public class ProxyTransporterHostInfo {

    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;
    private final Integer internalPort;
}
