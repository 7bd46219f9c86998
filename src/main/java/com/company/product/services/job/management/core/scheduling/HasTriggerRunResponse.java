package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.util.schedule.ScheduleConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HasTriggerRunResponse {

    private Boolean validJob;

    private ScheduleConstants.TriggerRunType triggerRunType;
}
