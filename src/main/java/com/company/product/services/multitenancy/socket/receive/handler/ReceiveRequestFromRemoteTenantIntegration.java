package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;

/**
 * Handles one kind of request that a remote tenant sends to the MSP. The handler of a type is the
 * class named after it (LoginHandler for LOGIN) in the receive package.
 */
public interface ReceiveRequestFromRemoteTenantIntegration {

    enum TYPE {
        LOGIN,
        PING
    }

    ProcessMessageResponse processMessage(ProcessMessageRequest request);
}
