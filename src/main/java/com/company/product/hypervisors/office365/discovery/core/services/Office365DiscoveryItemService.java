package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the state of Office365 discovery items.
 */
@Service
public class Office365DiscoveryItemService
        extends AbstractDiscoveryItemStateService<Office365DiscoveryItem, StateInfo, Office365DiscoveryServiceException> {

    public Office365DiscoveryItemService() {
        super("office365.services.discovery.item.status.change", "office365.services.discovery.item.state.change1",
                "office365.services.discovery.item.state.change2");
    }

    @Override
    protected Office365DiscoveryServiceException newException(Throwable t) {
        return new Office365DiscoveryServiceException(t);
    }

    @Override
    protected void applyEditChanges(Office365DiscoveryItem di) {
        di.applyEditChanges();
    }

    /**
     * Stamps the time the item was last opened in the user interface.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws Office365DiscoveryServiceException {
        try {
            Office365DiscoveryItem di = gr.get(Office365DiscoveryItem.class, id);
            if (di == null) {
                return;
            }
            di.setViewed(DatetimeUtils.getCurrentDatetime());
            gr.save(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
