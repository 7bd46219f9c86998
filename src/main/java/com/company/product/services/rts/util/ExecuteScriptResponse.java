package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What running a recovery script gave: the protocol it wrote, its response text, and the result
 * of the command that ran it.
 */
@Getter
@AllArgsConstructor
public class ExecuteScriptResponse {

    private final String protocol;
    private final String response;
    private final ExecuteCommandResponse command;
}
