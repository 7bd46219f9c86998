/*
 * Builds the event raised when repository repair finishes successfully. It localizes the title and
 * a description holding the repository name and the formatted run time, then records the
 * repository id for the left parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

/**
 * Sent when repo repair has finished successfully
 */
@EventObject(uuid = "55DCE9079085423AA6211A769F3686C5", id = "br.repair.success", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryRepairSuccessEvent extends AbstractRepositoryEvent {

    // secondsSpent is a whole number of seconds, formatted by prettySeconds before it goes into
    // the text.
    public BackupRepositoryRepairSuccessEvent(BackupRepository br, int secondsSpent) {
        setL7Title("event.br.repair.finished.title");
        setL7Description("event.br.repair.finished.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
        this.lParam = br.getId();
    }

    // Returns the id stored in the constructor.
    @Override
    public Long getLParam() {
        return lParam;
    }

    // Inherited value, not set anywhere in this class.
    @Override
    public Long getRParam() {
        return rParam;
    }
}
