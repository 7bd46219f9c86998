package com.company.product.services.job.management.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StopJobRequest {

    private Long[] jobIds;

    private String[] sourceVids;
}
