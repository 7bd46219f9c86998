/*
 * Describes a persistent event about one physical discovery item whose platform does not match.
 * The description key depends on whether the item is new, and it carries an OS type name derived
 * from the item. The item's id and the type uuid of physical discovery items reach the event
 * framework through the ParameterAware getters.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "C9ADEFDC761A4C2B9C3736CB53A6905A", id = "physical.discovery.item.wrong.platform", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class PhysicalWrongPlatformAlarm extends AbstractEvent implements ParameterAware {

    private Long        lParam;
    // Static, so every instance returns the same type uuid, computed once when the class loads.
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    // With isNew true the description key is text4_1, otherwise text4_2. Either way, the OS type
    // name built by PhysicalUtils from di is passed as an extra description argument. The item is
    // dereferenced both for that name and for its id, so it must not be null.
    public PhysicalWrongPlatformAlarm(PhysicalDiscoveryItem di, boolean isNew) {
        setL7Title("physical.event.di.update.failed.title");
        setL7Description(isNew
                ? "physical.event.di.update.failed.text4_1"
                : "physical.event.di.update.failed.text4_2",
                PhysicalUtils.generateOsTypeName(di));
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
