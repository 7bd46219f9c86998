/*
 * A non-transient notification event, not tied to jobs and allowed at info, warning or error
 * severity, whose localized title and text are filled from an active count and a queue length.
 */
package com.company.product.services.util.task.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "39384EF3F1B64B83B7DB56CD0E378E6A",
        id = "dirmsg001",
        isTransient = false,
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class TaskLimitReachedEvent extends AbstractEvent {
    public TaskLimitReachedEvent(int activeCount, int queueLength) {
        setL7Title("notification.dirmsg001.title");
        // The two counts are the text's arguments, active count first.
        setL7Description("notification.dirmsg001.text", activeCount, queueLength);
    }
}
