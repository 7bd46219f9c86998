package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "FDC27E2765AC4D59A95B23A3B71E20C3",
        id = "vmware.discovery.no.permission",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmwareNoPermissionAlarm extends AbstractEvent implements ParameterAware {

    // These are not static, unlike in the sibling alarms, because rParam depends on each di.
    private Long lParam;
    private Long rParam;

    // di must not be null. Its id becomes the left parameter.
    public VmwareNoPermissionAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // This description takes no arguments.
        setL7Description("vmware.event.di.update.failed.text12");
        this.lParam = di.getId();
        // The type uuid comes from di's runtime type, so a subclass item reports its own type
        // rather than the fixed VMware discovery item type.
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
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
