package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;
import java.util.stream.Collectors;

@EventObject(uuid = "CE9C86081A65297B24815190CA163E33",
        id = "selfbackup.backup.system.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupSystemFinishedEvent extends AbstractEvent {

    /**
     * The repositories the product was backed up to, and how long the run took.
     */
    public BackupSystemFinishedEvent(String processUuid, List<BackupRepository> repositories, int durationSeconds) {
        setL7Title("event.selfbackup.backup.system.finished.title");
        setL7Description("event.selfbackup.backup.system.finished.text",
                repositories.stream().map(BackupRepository::getName).collect(Collectors.joining(", ")),
                durationSeconds, processUuid);
    }
}
