package com.company.product.services.deploy.ssh.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Opens an SSH connection; retries end early once the stop listener reports stopped.
 */
@Getter
@AllArgsConstructor
public class ConnectRequest {
    private final SshConnectionInfo connectionInfo;
    private final StopListener stopListener;

    public ConnectRequest(SshConnectionInfo connectionInfo) {
        this(connectionInfo, null);
    }
}
