package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import com.company.product.services.i18n.keys.I18nKey;

@EventObject(
        uuid = "5170174FC3704FFA813C19C14874CB4A",
        id = "vmware.discovery.item.cannot.connect",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmwareCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // The right parameter is fixed to the VMware discovery item type for every instance.
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null. Its id becomes the left parameter.
    public VmwareCannotConnectAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.cannot.connect", typeName, di.getHost());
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
