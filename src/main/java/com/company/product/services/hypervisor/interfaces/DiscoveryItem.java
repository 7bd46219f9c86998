package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CommonUtils;

/**
 * An item added to the inventory by the user (a vCenter, a host, an account ...); all other
 * inventory items are discovered under one.
 */
public interface DiscoveryItem extends Hierarchical {

    Stateful.STATE getState();

    DiscoveryItemStateInfo getStateInfo();

    boolean getPreventModification();

    /**
     * The vid of the transporter through which the item is reached, null when it has none.
     * Defaults to null for items that are never reached through a proxy.
     */
    default String getProxyTransporterVid() {
        return null;
    }

    /**
     * Items that are never reached through a proxy keep no proxy and ignore this.
     */
    default DiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        return this;
    }

    /**
     * Items that are never reached through a proxy keep no proxy and ignore this.
     */
    default DiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        return this;
    }

    default boolean hasProxyTransporter() {
        return getProxyTransporterVid() != null;
    }

    /**
     * True when the item resolves to a discovery item of the same inventory type and id as this.
     */
    default boolean sharesSameDiscoveryItem(Hierarchical item) {
        if (item == null) {
            return false;
        }
        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
        if (di == null) {
            return false;
        }
        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
        TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);
        return typeInfoDi.getType().equals(typeInfoThis.getType()) && di.getId().equals(getId());
    }

}
