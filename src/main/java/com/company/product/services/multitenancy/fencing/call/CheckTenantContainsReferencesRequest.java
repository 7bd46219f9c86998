package com.company.product.services.multitenancy.fencing.call;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckTenantContainsReferencesRequest {
    private Map<HasTypeId, Set<Long>> checkVidList;
    private Tenant tenant;
}
