package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MSPConnectionRequest {
    private Integer portChanged;
    private boolean certificateChanged;
    private boolean update;
}
