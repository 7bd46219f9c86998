package com.company.product.services.agent.requests;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Setters return this, so a request can be built in one chained expression.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class AgentInstallRequest {

    private Credential          credential;
    /**
     * Null for the default port.
     */
    private Integer             port;
    private StopListener        stopListener;
    private AgentSessionContext context;
    /**
     * The application whose requirements the check service verifies, null for none in particular.
     */
    private String              appType;
    private boolean             checkPrerequisites;
    private boolean             skipRetries;
    private boolean             useCheckService;
    private boolean             runCleanupOnFailures;
    private boolean             deleteIfExists;

    /**
     * The port, or the default given when none is set.
     */
    public Integer getPort(Integer defaultPort) {
        return port != null ? port : defaultPort;
    }
}
