package com.company.product.services.ransomware.scanserver.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RegisterScanServerResponse {

    /**
     * Starts false, so a response reports failure unless set. Lombok drops the is prefix, so the
     * accessors are isSuccess() and setSuccess().
     */
    private boolean isSuccess = false;

    private REASON reason;

    private String sessionUuid;
    /**
     * true - scan server create agent session and need uninstall the agent
     * false - agent session already exist
     */
    private boolean agentEstablisher;

    public enum REASON {
        INSTALL_AGENT, UNINSTALL_AGENT, EXCEED_WORKLOAD}
}
