package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;
import java.util.stream.Collectors;

@EventObject(uuid = "BE86C7A1812A72EFD17FFFC8CBC1A130",
        id = "selfbackup.backup.system.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupSystemStoppedEvent extends AbstractEvent {

    /**
     * The repositories the product was backed up to, and how long the run took.
     */
    public BackupSystemStoppedEvent(String processUuid, List<BackupRepository> repositories, int durationSeconds) {
        setL7Title("event.selfbackup.backup.system.stopped.title");
        setL7Description("event.selfbackup.backup.system.stopped.text",
                repositories.stream().map(BackupRepository::getName).collect(Collectors.joining(", ")),
                durationSeconds, processUuid);
    }
}
