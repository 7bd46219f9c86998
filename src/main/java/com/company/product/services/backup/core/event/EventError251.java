/*
 * Builds a repository notification whose title always carries the desired name and whose
 * description key depends on one flag. The repository id goes into the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
        uuid = "8A9E9EF23GO8C63D01HOE6CF6CBF0250",
        id = "error251",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError251 extends AbstractRepositoryEvent {

    public EventError251(BackupRepository br, boolean hasImmutableSavepoint) {
        setL7Title("notification.error251.title", br.getNameDesired());
        // Repositories holding immutable savepoints get a separate description text
        setL7Description(hasImmutableSavepoint ? "notification.error251.text.immutable" : "notification.error251.text", br.getNameDesired());
        this.lParam = br.getId();
    }
}
