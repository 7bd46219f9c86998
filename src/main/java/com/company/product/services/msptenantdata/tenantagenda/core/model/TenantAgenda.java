package com.company.product.services.msptenantdata.tenantagenda.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantAgenda {
}
