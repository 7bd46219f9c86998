package com.company.product.services.multitenancy.discovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AssignTransportersPerTypeResponse {
    private boolean hasCriticalError;
}
