package com.company.product.hypervisors.vcloud.discovery.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * How to reach a vCenter of a vCloud Director: the short host name, the port and the credentials.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "password")
public class VirtualCenterHostInfo {

    private final String host;
    private final Integer port;
    private final String username;
    private final String password;

    /**
     * The connection details of a stored vCenter.
     */
    public static VirtualCenterHostInfo of(VirtualCenter vc) {
        return new VirtualCenterHostInfo(vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
    }
}
