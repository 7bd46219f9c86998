/*
 * Builds a repository notification from the desired repository name, which fills both the title
 * and the description, and stores the repository id in the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
        uuid = "8A9E9EF23GO8C63D013DB5CF6CBF0290",
        id = "error250",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError250 extends AbstractRepositoryEvent {
    public EventError250(BackupRepository br) {
        setL7Title("notification.error250.title", br.getNameDesired());
        setL7Description("notification.error250.text", br.getNameDesired());
        // A null br never gets here, because it already fails with a NullPointerException at
        // getNameDesired.
        this.lParam = br.getId();

    }
}
