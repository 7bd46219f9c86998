/*
 * Builds a non-transient, unique event for a failed onboard repository creation. Its description
 * carries the reason text supplied by the caller, and it keeps no repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "2C9050823D17BEFF013D17C644670002", id = "br.onboard.create.failed", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class OnboardBackupRepositoryCreateFailedEvent extends AbstractEvent {
    public OnboardBackupRepositoryCreateFailedEvent(String reason) {
        setL7Title("event.br.onboard.create.failed.title");
        // reason is placed into the description as given, while the title key takes no arguments.
        setL7Description("event.br.onboard.create.failed.text", reason);
    }
}
