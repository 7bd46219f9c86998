package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The physical transporter on the host cannot be upgraded to a Proxmox transporter.
 */
@EventObject(
        uuid = "4028F381565B745401565B76F08PM124",
        id = "proxmox.discovery.item.physical.agent.cannot.upgrade",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxPhysicalAgentCannotBeUpgradedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxPhysicalAgentCannotBeUpgradedAlarm(ProxmoxDiscoveryItem di) {
        setL7Title("proxmox.event.di.physical.agent.cannot.upgrade.title", di.getName());
        setL7Description("proxmox.event.di.physical.agent.cannot.upgrade.text", di.getName());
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
