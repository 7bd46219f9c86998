package com.company.product.services.selfbackup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;
import java.util.stream.Collectors;

@EventObject(uuid = "D534996C0CEDA736895AF43E586EEEF5",
        id = "selfbackup.backup.system.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupSystemStartedEvent extends AbstractEvent {

    /**
     * The backup of the product to the repositories began; the process uuid ties the events of one
     * run together.
     */
    public BackupSystemStartedEvent(List<BackupRepository> repositories, String processUuid, AbstractRequest.INITIATOR initiator,
                                    AccountInfo initiatorUser) {
        setL7Title("event.selfbackup.backup.system.started.title");
        setL7Description("event.selfbackup.backup.system.started.text",
                repositories.stream().map(BackupRepository::getName).collect(Collectors.joining(", ")),
                getInitiatorTitle(initiator), initiatorUser == null ? "" : initiatorUser.toString(), processUuid);
    }
}
