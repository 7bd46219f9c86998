/*
 * Builds a persistent event about a NAS discovery item. The title shows the item name, and the
 * description shows the item's name, path and transporter host name. getLParam returns the item
 * id, and getRParam returns the shared NAS_DISCOVERY_ITEM type uuid.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "5623BD7A4AF4436694A186EC1564EECB", id = "error479", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventError479 extends AbstractEvent implements ParameterAware {
    private Long  lParam;
    // Static, so it is computed once at class load; it equals the value used by EventError469.
    private static Long rParam = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

    public EventError479(NasDiscoveryItem di){
        setL7Title("notification.error479.title", di.getName());
        // The item must already have a transporter host assigned; a null host makes getName()
        // throw NullPointerException before the event is built.
        setL7Description("notification.error479.text", di.getName(), di.getPath(), di.getTransporterHost().getName());
        lParam = di.getId();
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
