/*
 * Builds a non-transient event from only a repository name and a count, with no repository object.
 * Unlike the other repository events here, it sets no lParam or rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "9701ABD3E2A940CDAA7A884552D8A162",
        id = "error495",
        isTransient = false,
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError495 extends AbstractEvent {

    // repositoryName goes unchanged into both the title and the description, so a null name
    // reaches both texts.
    public EventError495(final String repositoryName, final int keptForever) {
    	setL7Title("notification.error495.title", repositoryName);
        setL7Description("notification.error495.text", repositoryName, keptForever);
    }
}
