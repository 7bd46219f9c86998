package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * An item that may be reached through a proxy transporter.
 */
public interface ProxyTransporterAware {

    /**
     * The proxy transporter of the item's discovery item, or null when it has none.
     */
    TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception;

}
