/*
 * Builds the event raised when repository repair begins. It localizes the title and a description
 * naming the repository, then records the repository id for the left parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Sent when deep faults are found during integrity checks and repo repair starts
 */
@EventObject(uuid = "07CC297EE09645139C52DAF108005526", id = "br.repair", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryRepairStartedEvent extends AbstractRepositoryEvent {

    // br must be non-null; only its name and id are read.
    public BackupRepositoryRepairStartedEvent(BackupRepository br) {
        setL7Title("event.br.repair.started.title");
        setL7Description("event.br.repair.started.text", br.getName());
        this.lParam = br.getId();
    }

    // Returns the inherited field set in the constructor.
    @Override
    public Long getLParam() {
        return lParam;
    }

    // Returns the inherited right parameter unchanged; this class never assigns it.
    @Override
    public Long getRParam() {
        return rParam;
    }
}
