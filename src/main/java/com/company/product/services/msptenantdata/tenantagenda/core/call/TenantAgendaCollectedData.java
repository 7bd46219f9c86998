package com.company.product.services.msptenantdata.tenantagenda.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantAgendaCollectedData {
    private int limit;
}
