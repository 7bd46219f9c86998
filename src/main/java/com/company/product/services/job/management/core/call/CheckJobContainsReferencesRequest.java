package com.company.product.services.job.management.core.call;

import com.company.product.services.core.closure.ExecuteClosure2;
import com.company.product.services.job.management.core.model.Job;
import java.util.Collection;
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

    private Job.FILTER_TYPE filter;

    private ExecuteClosure2<Collection<String>> callback;
}
