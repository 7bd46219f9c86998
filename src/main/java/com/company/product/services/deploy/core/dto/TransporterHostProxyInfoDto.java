package com.company.product.services.deploy.core.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The transporter through which a host is reached: its address, key, certificate fingerprint and
 * direct connect settings.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class TransporterHostProxyInfoDto {
    private String proxyHost;
    private Integer proxyPort;
    private byte[] key;
    private byte[] fingerprint;
    private String uuid;
    private boolean activeDirectConnect;
    private Integer internalPort;
    private boolean supportsBottleneckDetection;

    public TransporterHostProxyInfoDto(String proxyHost, Integer proxyPort, byte[] key, byte[] fingerprint, String uuid,
            boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
        this.supportsBottleneckDetection = supportsBottleneckDetection;
    }
}
