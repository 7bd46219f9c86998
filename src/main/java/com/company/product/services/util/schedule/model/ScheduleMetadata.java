package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * A schedule known to the schedule service: its callback, the account it was added by, its next
 * run (in the schedule's zone) and how often it ran or was skipped.
 */
@Getter
@Setter
public class ScheduleMetadata {

    private final Schedule schedule;
    private final AccountInfo accountInfo;
    private final ScheduleCallback callback;
    private DateTime nextRunTz;
    private int runCount;
    private int skipCount;

    public ScheduleMetadata(Schedule schedule, AccountInfo accountInfo, ScheduleCallback callback) {
        this.schedule = schedule;
        this.accountInfo = accountInfo;
        this.callback = callback;
    }

    public void incRunCount() {
        runCount++;
    }

    public void incSkipCount() {
        skipCount++;
    }

    @Override
    public String toString() {
        return "ScheduleMetadata{" + schedule + ", next=" + nextRunTz + ", runs=" + runCount + ", skips=" + skipCount + "}";
    }
}
