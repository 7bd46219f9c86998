package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "36A8A108DB584CAB9F023101970A0D9E",
        id = "vmware.discovery.item.esx.managed.by.vc",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class Esx5plusIsManagedByVcAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // The right parameter is fixed to the VMware discovery item type for every instance.
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null. Its id becomes the left parameter.
    public Esx5plusIsManagedByVcAlarm(VmwareDiscoveryItem di) {
        setL7Title("vmware.event.di.update.failed.title.esx", di.getHost());
        setL7Description("vmware.event.di.update.failed.esx.managed.by.vc", di.getHost());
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
