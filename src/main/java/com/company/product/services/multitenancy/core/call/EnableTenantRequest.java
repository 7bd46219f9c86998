/*
 * Holds the inputs for a request that changes a tenant's state. Lombok generates accessors, and
 * each chained setter returns this request, so setters can be strung together.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class EnableTenantRequest extends AsyncSupportedRequest {
  private Tenant tenant;
  private boolean enable;
  private MultitenancyConstants.STATE_CHANGE_REASON reason;
  private boolean remoteTenant;
  private boolean bulkSystemStateChange;
}
