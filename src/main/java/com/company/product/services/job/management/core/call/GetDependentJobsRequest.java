package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetDependentJobsRequest {

    private List<String> vidList;

    private Job.TYPE filterJobType;

    private Job excludeJob;

    private Job.FILTER_TYPE filter;

    private Boolean excludeScheduleInfo;

    private List<Savepoint> itemList;
}
