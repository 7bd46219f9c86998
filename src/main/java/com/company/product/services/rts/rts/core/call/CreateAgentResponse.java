package com.company.product.services.rts.rts.core.call;

/**
 * The recovery agent session that was opened, and the operation that opens it when that runs in
 * the background (null otherwise).
 */
public class CreateAgentResponse {

    private final String sessionUuid;
    private final String operationId;

    public CreateAgentResponse(String sessionUuid, String operationId) {
        this.sessionUuid = sessionUuid;
        this.operationId = operationId;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getOperationId() {
        return operationId;
    }
}
