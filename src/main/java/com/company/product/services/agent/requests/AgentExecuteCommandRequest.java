/*
 * Mutable parameter object for a command-execution request. Lombok generates getters, setters and
 * toString, and chain = true makes each setter return this, so a request can be built in one
 * expression.
 */
package com.company.product.services.agent.requests;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class AgentExecuteCommandRequest {

    private HostInfo           hostInfo;
    private String             scriptPath;
    private OutputStream       outputStream;
    private StopListener       stopListener;
    /**
     * Boxed, so it can stay null when unset, while the boolean flags below default to false.
     */
    private Integer            timeout;
    private boolean            returnOnStop;
    private boolean            disableDelayedExpansion;
    private boolean            reuseShellDetection;
}
