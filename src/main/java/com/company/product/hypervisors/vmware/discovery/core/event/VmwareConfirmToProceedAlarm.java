package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(
        uuid = "8A9E9EEF3D922965013D93053FBA0275",
        id = "vmware.discovery.item.confirm.to.proceed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmwareConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // The right parameter is fixed to the VMware discovery item type for every instance.
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null. The title uses its host as well as typeName.
    public VmwareConfirmToProceedAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.confirm.to.proceed.title", di.getHost(), typeName);
        // typeName comes first, then the same two literal values the version alarms pass. Change
        // them together.
        setL7Description("vmware.event.di.update.confirm.to.proceed.text", typeName, "5.5", "9.1.1");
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
