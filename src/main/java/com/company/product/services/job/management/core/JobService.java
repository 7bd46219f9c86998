package com.company.product.services.job.management.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import java.util.List;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobService {

    public enum REMOVE_JOB_RESULT {
        
    }

    private Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> jobCount;

    private Map<String,Job.TYPE > jobTypes;

    private List<Job> dataConsistencyCheckRequiredJobs;

    private List<Job> realtimeIsRunningJobs;
}
