package com.company.product.services.autoupdate.core.integration;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.function.Consumer;

/**
 * A kind of scheduled operation that the product update may have kept from running.
 */
public interface AutoupdateScheduledOperationManagementIntegration {

    /**
     * Reports, through the alarm sink, each operation of this kind that was scheduled to run while the update ran.
     *
     * @param scheduledAutoUpdateStart the daily schedule of the update's start
     * @param minutesSpent             how long the update ran
     */
    void handleAutoUpdateConflict(Schedule scheduledAutoUpdateStart, int minutesSpent, Consumer<AbstractEvent> alarmSink);
}
