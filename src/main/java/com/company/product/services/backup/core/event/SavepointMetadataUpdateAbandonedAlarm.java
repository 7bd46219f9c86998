/*
 * Builds a persistent, non-unique alarm that a savepoint metadata update was abandoned. The
 * description carries the savepoint uuids as a single preformatted string and the number of
 * attempts made.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "E6123CDC050149C5823C9BE184B980DC", id = "sp.metadata.update.abandoned",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class SavepointMetadataUpdateAbandonedAlarm extends AbstractEvent {

    public SavepointMetadataUpdateAbandonedAlarm(String savepointUuids, int attempts) {
        setL7Title("event.sp.metadata.update.abandoned.title");
        // savepointUuids is passed through unchanged, so any joining or formatting is up to the
        // caller; attempts is boxed into the argument list.
        setL7Description("event.sp.metadata.update.abandoned.text", savepointUuids, attempts);
    }

}
