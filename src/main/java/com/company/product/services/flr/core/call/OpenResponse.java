package com.company.product.services.flr.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The uuid of a recovery session being opened and the id of its open operation.
 */
@Data
@Accessors(chain = true)
public class OpenResponse {
    private String sessionUuid;
    private String operationId;

    public OpenResponse(String sessionUuid, String operationId) {
        this.sessionUuid = sessionUuid;
        this.operationId = operationId;
    }
}
