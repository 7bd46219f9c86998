/*
 * Holds one of three outcomes for an agent on a source VM: the host info of an installed agent,
 * the VM power state that blocked installation, or a reason text. Each constructor sets exactly
 * one field and leaves the other two null.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

public class AgentHolder {
    private HostInfo hostInfo;
    private VmSummaryProvider.POWER_STATE powerState;
    private String reason;

    public AgentHolder(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public AgentHolder(VmSummaryProvider.POWER_STATE powerState) {
        this.powerState = powerState;
    }

    public AgentHolder(String reason) {
        this.reason = reason;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Static so it can take a null holder; a holder built from a power state or a reason counts as
     * not installed.
     */
    public static boolean isInstalled(AgentHolder holder) {
        return holder != null && holder.getHostInfo() != null;
    }

    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }

    public String getReason() {
        return reason;
    }
}
