package com.company.product.services.msptenantdata.tenantagenda.core.model;

import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantAgenda {
    private Long id;
    private Tenant tenant;
}
