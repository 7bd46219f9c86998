package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B5EA676CF4C8658CA773C80217E62639",
        id = "error137",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError137 extends AbstractEvent {

    /**
     * The repository chosen for the product's backup is detached, so the backup skipped it.
     */
    public EventError137(BackupRepository br) {
        setL7Title("notification.error137.title");
        setL7Description("notification.error137.text", toItemLink(br));
    }
}
