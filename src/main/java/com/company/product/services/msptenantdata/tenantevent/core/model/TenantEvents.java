package com.company.product.services.msptenantdata.tenantevent.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantEvents {
    private boolean dismissed;
}
