package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InvokeMethodSyncRequest {
}
