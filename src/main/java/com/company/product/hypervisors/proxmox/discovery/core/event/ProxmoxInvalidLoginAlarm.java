package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The host refused the user name or password.
 */
@EventObject(
        uuid = "4028F381565B745401565B76F08PM111",
        id = "proxmox.discovery.item.invalid.login",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxInvalidLoginAlarm(ProxmoxDiscoveryItem di, String typeName) {
        setL7Title("proxmox.event.di.update.failed.title", typeName);
        setL7Description("proxmox.event.di.update.failed.text2");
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
