/*
 * Persistent event announcing the end of a remote transporter auto-update, carrying the time spent
 * and the transporter counters. Its constructor picks one of two description texts depending on
 * whether any transporter failed, and lombok generates getters for the counters.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * This event is sent when the "remote transporter autoupdate" process finishes
 */
@EventObject(
    uuid = "C65FCB0AE4B74D0180858BAB5334F4DF",
    id = "autoupdate.finished",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
@Getter
public class AutoUpdateFinishedEvent extends AbstractEvent {

    private final int secondsSpent;
    private final int transporterTotal;
    private final int transporterUpdatedCount;
    private final int transporterSkippedCount;

    public AutoUpdateFinishedEvent(int secondsSpent, int transporterTotal, int transporterUpdatedCount) {
        // The three-argument form treats no transporter as skipped.
        this(secondsSpent, transporterTotal, transporterUpdatedCount, 0);
    }

    public AutoUpdateFinishedEvent(int secondsSpent, int transporterTotal, int transporterUpdatedCount, int transporterSkippedCount) {
        this.secondsSpent = secondsSpent;
        this.transporterTotal = transporterTotal;
        this.transporterUpdatedCount = transporterUpdatedCount;
        this.transporterSkippedCount = transporterSkippedCount;
        setL7Title("autoupdate.event.finished.title");
        // This runs after all four fields are set, because the failed count reads them. For
        // example, total 10, updated 7 and skipped 1 gives 2 failed and the failed-transporters
        // text, while 10, 9 and 1 gives 0 and the plain text.
        setL7Description(getTransporterFailedCount() == 0 ? "autoupdate.event.finished.text" : "autoupdate.event.finished.with.failed.transporters.text", RenderingUtils.prettySeconds(secondsSpent));
    }

    public int getTransporterFailedCount() {
        return (transporterTotal - transporterUpdatedCount - transporterSkippedCount);
    }

}
