package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The parameters of the item cannot be edited.
 */
@EventObject(
        uuid = "4028F381565B745401565B76F08PM118",
        id = "proxmox.discovery.item.cannot.edit.parameters",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxCannotEditParametersAlarm(ProxmoxDiscoveryItem di, String typeName) {
        setL7Title("proxmox.event.di.cannot.edit.title", typeName);
        setL7Description("proxmox.event.di.update.failed.text9");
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
