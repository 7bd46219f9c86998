package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RemoveBackupObjectsFromJobsResponse {

    private Boolean cannotBeRemoved;

    private List<Job> changedJobs;
}
