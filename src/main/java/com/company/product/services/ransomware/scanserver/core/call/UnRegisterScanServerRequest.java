/*
 * Names the scan server and agent sessions to unregister, with flags for registration state and
 * for keeping the agent session.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class UnRegisterScanServerRequest {
    private Long scanServerId;
    private String agentSessionUuid;
    /**
     * Lombok names this boolean's accessors isRegister and setRegister.
     */
    private boolean isRegister;
    private String sessionUuid;
    private boolean keepAgentSession;
}
