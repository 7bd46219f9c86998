package com.company.product.services.deploy.ssh.dto;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where and how to open an SSH connection: host, port, target OS, account, an optional proxy
 * transporter, timeouts in milliseconds and the number of retries.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SshConnectionInfo {

    public enum TARGET_OS {
        LINUX,
        UBUNTU,
        AIX,
        WINDOWS
    }

    private String host;
    private int port;
    private TARGET_OS targetOs;
    private EntranceCredentials credentials;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private int connectTimeout = 30000;
    private int readTimeout = 60000;
    private int retryCount = 3;

    public SshConnectionInfo(String host, int port, TARGET_OS targetOs, EntranceCredentials credentials) {
        this(host, port, targetOs, credentials, null);
    }

    public SshConnectionInfo(String host, int port, TARGET_OS targetOs, EntranceCredentials credentials,
            TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.host = host;
        this.port = port;
        this.targetOs = targetOs;
        this.credentials = credentials;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }
}
