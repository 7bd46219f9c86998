/*
 * Defines an event for an antivirus scan of a backup's disks that failed with an error; it can be
 * raised at info, warning or error severity.
 */
package com.company.product.services.ransomware.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "E7E0FF08703445C4811CF59C2627C3C6",
        id = "rts.disk.antivirus.scan.failed",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class DiskAntivirusScanFailedErrorEvent extends AbstractEvent {
    // The title message key gets the backup name, and the description key gets the reason and then
    // the disk, in that argument order.
    public DiskAntivirusScanFailedErrorEvent(String backupName,String reason,String disk){
        setL7Title("activity.recovery.disk.scan.failed.error.title",backupName);
        setL7Description("activity.recovery.disk.scan.failed.error.text",reason,disk);
    }
}
