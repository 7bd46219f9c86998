package com.company.product.services.licensing.core.call;

import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobCheckResponse {
    private LicensingJobStatus licensedUnitJobStatus;
}
