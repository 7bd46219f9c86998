package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The item was added as a standalone host, but the host belongs to a cluster.
 */
@EventObject(
        uuid = "4028F381565B745401565B76F08PM119",
        id = "proxmox.discovery.item.host.has.cluster.info",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxHostHasClusterInfoAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxHostHasClusterInfoAlarm(ProxmoxDiscoveryItem di) {
        setL7Title("proxmox.event.di.host.has.cluster.info.title", di.getName());
        setL7Description("proxmox.event.di.host.has.cluster.info.text", di.getName());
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
