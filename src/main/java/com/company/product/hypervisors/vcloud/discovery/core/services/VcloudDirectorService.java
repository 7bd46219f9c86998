package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and removes the stored vCloud Directors.
 */
@Service
public class VcloudDirectorService {

    private static final String DISCOVERY_ITEM = "discoveryItem";

    @Autowired
    private GenericResolver gr;

    /**
     * The director stored for the discovery item, null when there is none.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public VcloudDirector getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getSingleByAttribute(VcloudDirector.class, null, DISCOVERY_ITEM, di);
    }

    /**
     * Removes the director.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(VcloudDirector vcloudDirector) {
        VcloudDirector local = gr.reattach(vcloudDirector);
        if (local != null) {
            gr.remove(local);
        }
    }
}
