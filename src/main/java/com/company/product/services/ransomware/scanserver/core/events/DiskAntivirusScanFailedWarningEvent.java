/*
 * Defines the warning variant of a failed disk scan event; it accepts info, warning or error
 * severity, like the other scan failure events.
 */
package com.company.product.services.ransomware.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "0CDAC26C2338447FB4D6BEEBC17B77F2",
        id = "rts.disk.antivirus.scan.failed.warning",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class DiskAntivirusScanFailedWarningEvent extends AbstractEvent {
    // The backup name fills the title key; the reason and then the disk fill the description key,
    // in the same argument order as the error and infected variants.
    public DiskAntivirusScanFailedWarningEvent(String backupName,String reason,String disk){
        setL7Title("activity.recovery.disk.scan.failed.warning.title",backupName);
        setL7Description("activity.recovery.disk.scan.failed.warning.text",reason,disk);
    }
}
