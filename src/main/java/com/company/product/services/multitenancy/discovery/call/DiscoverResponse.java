package com.company.product.services.multitenancy.discovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of discovering (creating or refreshing) a tenant: the result, the reason of a failure,
 * the space a tenant needs when there was too little, whether the tenant database was created and
 * whether assigning items failed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverResponse {

    public enum RESULT {
        OK,
        LOW_SPACE,
        LOW_LICENSES,
        NO_TENANT_DATA,
        OTHER_ERROR,
        CANNOT_CREATE_DB,
        ASSIGNED_ERROR
    }

    private RESULT result = RESULT.OK;
    private String reason;
    private Long requiredSpace;
    private boolean databaseCreated;
    private boolean hasProblemAssigning;

    public boolean isOk() {
        return RESULT.OK == result;
    }
}
