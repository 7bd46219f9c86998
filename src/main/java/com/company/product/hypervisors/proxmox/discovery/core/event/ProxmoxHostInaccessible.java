package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A node of the cluster of the item cannot be reached.
 */
@EventObject(
        uuid = "4028F381565B745401565B76F08PM125",
        id = "proxmox.discovery.item.host.inaccessible",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxHostInaccessible extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxHostInaccessible(ProxmoxDiscoveryItem di, String nodeName, String clusterName) {
        setL7Title("proxmox.event.host.inaccessible.title", nodeName);
        setL7Description("proxmox.event.host.inaccessible.text", nodeName, clusterName);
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
