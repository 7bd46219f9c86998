package com.company.product.services.licensing.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.model.LicensingState;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckJobRequest {
    private Job job;
    private LicensingState state;
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
}
