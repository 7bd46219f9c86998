package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckJobContainsReferencesRequest {

    private Job job;

    private String vid;

    private Boolean includeCurrentInfo;

    private Boolean includeScheduleInfo;

    private FILTER_TYPE filter;
}
