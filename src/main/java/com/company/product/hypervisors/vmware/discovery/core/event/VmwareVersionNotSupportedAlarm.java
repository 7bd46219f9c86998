package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(
        uuid = "8A9E9EEF3D922965013D93053FBA0075",
        id = "vmware.discovery.item.version.not.supported",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmwareVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Shared by all instances: the right parameter is always the VMware discovery item type.
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null. Its id becomes the left parameter.
    public VmwareVersionNotSupportedAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // typeName comes first, then the two literal values also used by the free ESXi and confirm
        // alarms. Change them together.
        setL7Description("vmware.event.di.update.failed.text5", typeName, "5.5", "9.1.1");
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
