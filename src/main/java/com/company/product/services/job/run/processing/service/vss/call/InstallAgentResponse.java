package com.company.product.services.job.run.processing.service.vss.call;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Outcome of installing the agent in a source VM: how to reach the agent, or, when it could not be
 * installed, why.
 */
public class InstallAgentResponse {

    public enum FAILURE_REASON {
        NONE,
        VM_CREDENTIALS_MISSING,
        VM_IP_ADDRESS_MISSING
    }

    private final HostInfo hostInfo;
    private final FAILURE_REASON failureReason;

    public InstallAgentResponse(HostInfo hostInfo, FAILURE_REASON failureReason) {
        this.hostInfo = hostInfo;
        this.failureReason = failureReason;
    }

    /**
     * The agent's address, or null when the agent is not installed.
     */
    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public FAILURE_REASON getFailureReason() {
        return failureReason;
    }
}
