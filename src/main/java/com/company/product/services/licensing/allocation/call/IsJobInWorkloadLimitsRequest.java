package com.company.product.services.licensing.allocation.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class IsJobInWorkloadLimitsRequest {
}
