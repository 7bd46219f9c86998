package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * The uuid and id identify this event type and differ from those of the sibling alarms. Keep them
 * distinct.
 */
@EventObject(
        uuid = "8A9E9EEF3D922965013D93053FBA0074",
        id = "vmware.discovery.item.free.esxi.version.not.supported",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class FreeEsxiVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Shared by all instances: the right parameter is always the VMware discovery item type,
    // whatever class di has.
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because its id becomes the left parameter. Unlike the other version
    // alarm, the description takes no typeName, only the two literal values.
    public FreeEsxiVersionNotSupportedAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text6", "5.5", "9.1.1");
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
