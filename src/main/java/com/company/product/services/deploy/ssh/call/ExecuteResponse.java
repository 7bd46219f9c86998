package com.company.product.services.deploy.ssh.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The exit code of a remote command (null when it reported none) and its output.
 */
@Getter
@AllArgsConstructor
public class ExecuteResponse {
    private final Integer exitCode;
    private final String result;

    public boolean isSuccess() {
        return exitCode != null && exitCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
