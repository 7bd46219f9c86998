package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Reported while the onboard repository cannot be created yet.
 */
@EventObject(uuid = "ADEDB5496367CCCDF1BA11CFB23E5365",
        id = "br.onboard.not.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class OnboardBackupRepositoryNotCreatedYetEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public OnboardBackupRepositoryNotCreatedYetEvent(String reason) {
        setL7Title("event.br.onboard.not.created.title");
        setL7Description("event.br.onboard.not.created.text", getReason(reason));
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
