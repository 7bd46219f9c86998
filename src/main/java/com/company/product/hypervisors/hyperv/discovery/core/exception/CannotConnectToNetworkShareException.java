package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * The administrative share of the host (sharePath, e.g. \\host\C$) cannot be reached, so set-up
 * files cannot be uploaded.
 */
public class CannotConnectToNetworkShareException extends Exception {

    private final String sharePath;

    public CannotConnectToNetworkShareException(String sharePath) {
        super(sharePath);
        this.sharePath = sharePath;
    }

    public String getSharePath() {
        return sharePath;
    }
}
