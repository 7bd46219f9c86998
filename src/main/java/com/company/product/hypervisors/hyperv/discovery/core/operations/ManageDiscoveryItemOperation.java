package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates Hyper-V discovery items, e.g. a standalone item for a host that left its cluster.
 */
@Component("HypervManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractHypervDiscoveryOperation {

    /**
     * A missing type gives a HOST item and a missing HTTPS listener flag gives false. The item
     * starts unconfirmed with creation pending; the state info is saved through the cascade.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HypervDiscoveryItem create(CreateHypervDiscoveryItemRequest request) {
        HypervDiscoveryItem di = new HypervDiscoveryItem()
                .setName(request.getName())
                .setType(request.getType() != null ? request.getType() : HypervDiscoveryItem.TYPE.HOST)
                .setHost(request.getHost())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setPort(request.getPort())
                .setSkipHttpsListenerConfig(Boolean.TRUE.equals(request.getSkipHttpsListenerConfig()))
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false);

        return gr.save(di);
    }
}
