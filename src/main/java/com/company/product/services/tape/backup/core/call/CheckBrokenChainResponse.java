package com.company.product.services.tape.backup.core.call;

/**
 * Whether a chain of savepoints on tape is broken, and why.
 */
public class CheckBrokenChainResponse {

    private final boolean broken;
    private final String reason;

    public CheckBrokenChainResponse(boolean broken, String reason) {
        this.broken = broken;
        this.reason = reason;
    }

    public boolean isBroken() {
        return broken;
    }

    public String getReason() {
        return reason;
    }
}
