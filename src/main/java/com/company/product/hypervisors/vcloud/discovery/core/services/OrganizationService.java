package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.services.core.dao.GenericResolver;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and removes the stored vCloud organizations.
 */
@Service("VcloudOrganizationService")
public class OrganizationService {

    private static final String DISCOVERY_ITEM = "discoveryItem";

    @Autowired
    private GenericResolver gr;

    /**
     * The items stored under the discovery item.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<Organization> getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getMultipleByAttribute(Organization.class, null, DISCOVERY_ITEM, di);
    }

    /**
     * Removes the items, skipping those already gone.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Collection<Organization> items) {
        for (Organization item : items) {
            Organization local = gr.reattach(item);
            if (local != null) {
                gr.remove(local);
            }
        }
    }
}
