package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Enables or disables the given tenants, for a reason; oldReason, when set, limits the change to
 * tenants last changed for that reason.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SetEnabledStateRequest extends AsyncSupportedRequest {
    private boolean enable;
    private List<String> targetTenantUuids;
    private MultitenancyConstants.STATE_CHANGE_REASON reason;
    private MultitenancyConstants.STATE_CHANGE_REASON oldReason;
    private boolean failOnError;
}
