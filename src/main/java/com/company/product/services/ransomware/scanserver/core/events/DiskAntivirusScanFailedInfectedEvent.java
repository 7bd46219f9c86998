/*
 * Defines an event for a disk scan that failed because infection was found; it can be raised at
 * info, warning or error severity.
 */
package com.company.product.services.ransomware.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "A8B94ED310D64F1FB99489D76A8BF020",
        id = "rts.disk.antivirus.scan.failed.infected",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class DiskAntivirusScanFailedInfectedEvent extends AbstractEvent {
    // The backup name goes only into the title, while the reason and then the disk fill the
    // description's message key in that order.
    public DiskAntivirusScanFailedInfectedEvent(String backupName,String reason,String disk){
        setL7Title("activity.recovery.disk.scan.failed.infected.title",backupName);
        setL7Description("activity.recovery.disk.scan.failed.infected.text",reason,disk);
    }
}
