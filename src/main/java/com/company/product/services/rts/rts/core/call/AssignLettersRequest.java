package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.List;

/**
 * Request to give drive letters to the volumes mounted through a recovery agent session.
 */
public class AssignLettersRequest {

    private final AgentSessionContext context;
    private final List<String> volumes;
    /**
     * True when the session has no user credentials, so the script runs under the agent's own
     * account.
     */
    private final boolean systemAccount;

    public AssignLettersRequest(AgentSessionContext context, List<String> volumes, boolean systemAccount) {
        this.context = context;
        this.volumes = volumes;
        this.systemAccount = systemAccount;
    }

    public AgentSessionContext getContext() {
        return context;
    }

    public List<String> getVolumes() {
        return volumes;
    }

    public boolean isSystemAccount() {
        return systemAccount;
    }
}
