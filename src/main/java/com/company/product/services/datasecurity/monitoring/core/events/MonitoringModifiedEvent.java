/*
 * Silent, transient event for a monitoring edit, with fixed text and info, error and warning
 * severities. It extends the general event base directly, so it carries no item id, type or
 * related vids.
 */
package com.company.product.services.datasecurity.monitoring.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "CDE17E5465FD11EBAE930242AC130002",
        id = "monitoringEdit",
        isTransient = true,
        isSilent = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING })
public class MonitoringModifiedEvent extends AbstractEvent {

    public MonitoringModifiedEvent(){
        // The title and the description use the same localization key.
        this.setL7Title("monitoring.event.di.update.started.text");
        this.setL7Description("monitoring.event.di.update.started.text");
    }
}
