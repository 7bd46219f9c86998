package com.company.product.services.savepoint.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CalculateExpiredDateRequest {

    private Boolean hasFullIncrementalSavepoint;
}
