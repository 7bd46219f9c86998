package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import com.company.product.services.i18n.keys.I18nKey;

@EventObject(
        uuid = "5E850DC80DB34996827CEC475A1809E9",
        id = "vmware.discovery.item.free.esxi.direct.connect.not.supported",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class FreeEsxiVersionNotSupportedDirectConnectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // The right parameter is fixed to the VMware discovery item type for every instance.
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null. Its id becomes the left parameter.
    public FreeEsxiVersionNotSupportedDirectConnectAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.free.esxi.direct.connect", di.getHost());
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
