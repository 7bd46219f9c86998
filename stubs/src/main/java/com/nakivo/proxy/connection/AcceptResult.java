// Stand-in for the maker's own Direct Connect proxy library (com.nakivo.proxy), which no package registry serves.
package com.nakivo.proxy.connection;

/**
 * Outcome of accepting a transporter: whether it accepted the key, and why not.
 */
public class AcceptResult {
    private final boolean accepted;
    private final String reason;

    public AcceptResult(boolean accepted, String reason) {
        this.accepted = accepted;
        this.reason = reason;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Why the transporter was not accepted, or null when it was.
     */
    public String getReason() {
        return reason;
    }
}
