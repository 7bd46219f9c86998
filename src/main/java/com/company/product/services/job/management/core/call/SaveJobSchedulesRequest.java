/*
 * Request for saving a job's schedules: job, schedule array, retention and priority flags and
 * retention policy are set only by the constructor and exposed through getters, while legacyOnly
 * alone has a setter.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class SaveJobSchedulesRequest {

    private Job job;
    private ScheduleDto[] schedules;
    private boolean scheduleRetention;
    private boolean prioritySchedule;
    private RetentionPolicyDto retentionPolicy;

    /**
     * Starts false and is the only field changeable after construction; because of chained
     * accessors its setter returns this request.
     */
    @Setter
    private boolean legacyOnly;

    /**
     * Stores the schedules array reference as given, without copying it.
     */
    public SaveJobSchedulesRequest(Job job,
                                  ScheduleDto[] schedules,
                                  boolean scheduleRetention,
                                  boolean prioritySchedule,
                                  RetentionPolicyDto retentionPolicy) {

        this.job = job;
        this.schedules = schedules;
        this.scheduleRetention = scheduleRetention;
        this.prioritySchedule = prioritySchedule;
        this.retentionPolicy = retentionPolicy;
    }


}
