package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a Windows service on the host running the binary at the path.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateServiceRequest {
    private HostInfo hostInfo;
    private String serviceName;
    private String displayName;
    private String binaryPath;
    private START_TYPE startType;
    private Integer pollIntervalMillis;
    /**
     * The account the service runs as and its password; null for the local system account.
     */
    private String accountName;
    private String accountPassword;
    /**
     * How long to wait for the service to be created, in milliseconds; null for the default.
     */
    private Integer timeoutMillis;

    public CreateServiceRequest(HostInfo hostInfo, String serviceName, String displayName, String binaryPath, START_TYPE startType) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
        this.displayName = displayName;
        this.binaryPath = binaryPath;
        this.startType = startType;
    }

    public CreateServiceRequest(HostInfo hostInfo, String serviceName, String displayName, String binaryPath, START_TYPE startType,
                                String accountName, String accountPassword, Integer timeoutMillis) {
        this(hostInfo, serviceName, displayName, binaryPath, startType);
        this.accountName = accountName;
        this.accountPassword = accountPassword;
        this.timeoutMillis = timeoutMillis;
    }

    public enum START_TYPE {
        AUTO,
        DEMAND,
        DISABLED
    }
}
