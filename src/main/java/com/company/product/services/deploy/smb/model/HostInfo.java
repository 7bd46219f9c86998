package com.company.product.services.deploy.smb.model;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Windows (or unix-like) host the product deploys to: address, account, and the transporter through which it is reached.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostInfo {
    private String host;
    private String username;
    private String password;
    private char[] privateKey;
    private OS_TYPE osType;
    private Integer port;
    private Integer sshPort;
    private String agentFolder;
    private byte[] fingerprint;
    private byte[] key;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public HostInfo() {
    }

    public HostInfo(String host, String username, String password, OS_TYPE osType) {
        this(host, username, password, null, osType);
    }

    public HostInfo(String host, String username, String password, TransporterHostProxyInfoDto transporterHostProxyInfoDto, OS_TYPE osType) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        this.osType = osType;
    }

    /**
     * A host reached with a private key, unlocked by the password when it is encrypted.
     */
    public HostInfo(String host, String username, char[] privateKey, String password, OS_TYPE osType) {
        this(host, username, password, null, osType);
        this.privateKey = privateKey;
    }

    public enum OS_TYPE {
        WINDOWS,
        LINUX,
        AIX,
        UNKNOWN
    }
}
