/*
 * Defines a persisted event for one Proxmox discovery item that the framework registers from its
 * EventObject annotation. The constructor chooses description key text14 and fills the common
 * title with the type name. The ParameterAware getters then hand back the captured item id and the
 * static discovery item type uuid.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "4028F381565B745401565B76F08PM122",
        id = "proxmox.discovery.item.ssh.key.login.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxSshKeyLoginFailedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // Class-level value, identical for every instance, taken from ProxmoxConstants when the class
    // is initialized.
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    // The id is copied from di at construction, so later changes to the item's id are not seen by
    // getLParam; di must be non-null.
    public ProxmoxSshKeyLoginFailedAlarm(ProxmoxDiscoveryItem di, String typeName) {
        setL7Title("proxmox.event.di.update.failed.title", typeName);
        setL7Description("proxmox.event.di.update.failed.text14");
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
