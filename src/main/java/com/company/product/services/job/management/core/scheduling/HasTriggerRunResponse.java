package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.util.schedule.ScheduleConstants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether a trigger schedule fires for the way the other job ended, and how its run starts.
 */
@Getter
@RequiredArgsConstructor
public class HasTriggerRunResponse {

    private final boolean validJob;
    private final ScheduleConstants.TriggerRunType triggerRunType;
}
