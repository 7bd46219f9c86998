/*
 * Builds a persistent event tied to one physical discovery item. It uses a fixed title key and a
 * description key about an unsupported architecture. The item's id and the shared type uuid of
 * physical discovery items are exposed through the ParameterAware getters.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Declares the event's uuid and id, keeps it non-transient, and accepts INFO, ERROR and WARNING
 * severities.
 */
@EventObject(uuid = "EA878603AE804F9BB705E5DC80EAE7ED", id = "physical.discovery.item.architecture.not.supported", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class PhysicalUnsupportedArchitectureAlarm extends AbstractEvent implements ParameterAware {

    private Long        lParam;
    // Shared by all instances and set at class initialization from the physical discovery item
    // type.
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    // The item must be non-null, since its id is read here.
    public PhysicalUnsupportedArchitectureAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title");
        setL7Description("physical.event.di.update.unsupported.architecture.text");
        this.lParam = di.getId();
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
