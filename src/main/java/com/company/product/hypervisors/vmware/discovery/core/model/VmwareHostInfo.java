package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.ToString;

/**
 * How to connect to a vCenter or ESXi host: its address and credentials, whether it is a free
 * ESXi, and the transporter it is reached through (null when it is reached directly).
 */
@Getter
@ToString(exclude = "password")
public class VmwareHostInfo {
    private final String host;
    private final Integer port;
    private final String username;
    private final String password;
    private final boolean freeEsx;
    private final TransporterHostInfo proxyHostInfo;

    public VmwareHostInfo(String host, Integer port, String username, String password, boolean freeEsx,
            TransporterHostInfo proxyHostInfo) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.freeEsx = freeEsx;
        this.proxyHostInfo = proxyHostInfo;
    }
}
