package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.AzureStateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, edits and rolls back Azure storage accounts.
 */
@Component("AzureManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /**
     * @return the newly created discovery item with its settings applied
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AzureDiscoveryItem create(CreateAzureDiscoveryItemRequest request) {
        AzureDiscoveryItem di = new AzureDiscoveryItem()
                .setName(request.getName())
                .setStorageAccount(request.getStorageAccount())
                .setTenantId(request.getTenantId())
                .setClientId(request.getClientId())
                .setClientSecret(request.getClientSecret())
                .setStateInfo(AzureStateInfo.createAfterInitialCreationState())
                .setPreventModification(false)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        di.applyEditChanges();
        di = gr.save(di);
        gr.save(di.getStateInfo());
        return di;
    }

    /**
     * Applies the new settings at once when the account is still being created or only its name
     * changes; changed connection settings wait for the next refresh (CHANGE_PENDING).
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AzureDiscoveryItem update(UpdateAzureDiscoveryItemRequest request) throws Exception {
        LockResult lock = null;
        try {
            AzureDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);
            di.setName(request.getName())
                    .setStorageAccount(request.getStorageAccount())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo()
                    .setAlert(null);

            if (di.getStateInfo().getChangeStatus() == AzureStateInfo.CHANGE_STATUS.CREATE_PENDING || !di.areCriticalChanges()) {
                di.applyEditChanges();
            } else {
                di.getStateInfo().setChangeStatus(AzureStateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Restores the last applied settings of an account with pending changes.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(AzureDiscoveryItem di) throws Exception {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            di = gr.reattach(di);
            di.rollbackEditChanges();
            di.getStateInfo().setState(Stateful.STATE.OK).setStatus(AzureStateInfo.STATUS.NONE)
                    .setChangeStatus(AzureStateInfo.CHANGE_STATUS.NONE);
            gr.saveAndFlush(di);
        } finally {
            lockService.unlock(lock);
        }
    }
}
