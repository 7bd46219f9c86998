package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds, edits, rolls back and refreshes Office 365 discovery items (tenants). Changed sign-in
 * settings of an item that was already discovered are only accepted by the next successful refresh;
 * until then the item has changes pending and can be rolled back. Proxied by target class so the
 * bean can be injected by its concrete type.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class Office365DiscoveryService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Stores a new item with creation pending, its client id and secret as their last accepted
     * values too; its first refresh accepts it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Office365DiscoveryItem create(final CreateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        try {
            Office365DiscoveryItem di = new Office365DiscoveryItem()
                    .setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientIdPrevious(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setClientSecretPrevious(request.getClientSecret())
                    .setAuthType(request.getAuthType())
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDiscoveryServices(request.getDiscoveryServices() == null ? new ArrayList<>()
                            : new ArrayList<>(request.getDiscoveryServices()))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setPreventModification(false)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Applies the new settings under an exclusive EDIT lock. A null client secret or password keeps
     * the stored one. Changes to how the item signs in or what it discovers put the item in
     * CHANGE_PENDING (unless its creation is still pending), so that the next refresh checks them.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Office365DiscoveryItem update(final UpdateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            Office365DiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(di,
                    LockOwner.create(Lang.get("office365.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT)));
            String clientSecret = request.getClientSecret() != null ? request.getClientSecret() : di.getClientSecret();
            String password = request.getPassword() != null ? request.getPassword() : di.getPassword();
            boolean criticalChanges = !Objects.equals(di.getTenantId(), request.getTenantId())
                    || !Objects.equals(di.getClientId(), request.getClientId())
                    || !Objects.equals(di.getClientSecret(), clientSecret)
                    || di.getAuthType() != request.getAuthType()
                    || !Objects.equals(di.getClientCertificateVid(), request.getClientCertificateVid())
                    || !Objects.equals(di.getUsername(), request.getUsername())
                    || !Objects.equals(di.getPassword(), password)
                    || !new ArrayList<>(di.getDiscoveryServices()).equals(request.getDiscoveryServices() == null ? new ArrayList<>()
                            : request.getDiscoveryServices());
            di.setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(clientSecret)
                    .setAuthType(request.getAuthType())
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(password)
                    .setDiscoveryServices(request.getDiscoveryServices() == null ? new ArrayList<>()
                            : new ArrayList<>(request.getDiscoveryServices()))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            di.getStateInfo().setAlert(null);
            if (criticalChanges && !di.getStateInfo().getChangeStatus().createIsPending()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            return gr.save(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Restores the sign-in settings last accepted by a refresh of an item with changes pending, and
     * clears the pending state.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(final Office365DiscoveryItem item) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            Office365DiscoveryItem di = gr.reattach(item);
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(di,
                    LockOwner.create(Lang.get("office365.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK)));
            if (di.getTenantIdPrevious() != null) {
                di.setTenantId(di.getTenantIdPrevious());
            }
            if (di.getClientIdPrevious() != null) {
                di.setClientId(di.getClientIdPrevious());
            }
            if (di.getClientSecretPrevious() != null) {
                di.setClientSecret(di.getClientSecretPrevious());
            }
            if (di.getPasswordPrevious() != null) {
                di.setPassword(di.getPasswordPrevious());
            }
            if (di.getAuthTypePrevious() != null) {
                di.setAuthType(di.getAuthTypePrevious())
                        .setClientCertificateVid(di.getClientCertificateVidPrevious())
                        .setUsername(di.getUsernamePrevious())
                        .setDiscoveryServices(new ArrayList<>(di.getDiscoveryServicesPrevious()));
            }
            di.getStateInfo().setState(Stateful.STATE.OK).setStatus(StateInfo.STATUS.NONE)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            gr.saveAndFlush(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Async calls return once queued and report the outcome through the request's callbacks; sync
     * calls run inline and throw the refresh's failure.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("office365.services.inventory.task.discovery", (factory) -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Office365DiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes every item without unapplied changes, one after the other; a failing item is logged
     * and does not stop the others.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws Office365DiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("office365.services.inventory.task.discovery.all", (factory) -> {
                    try {
                        refreshEach(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshEach(request);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private void refreshEach(RefreshAllDiscoveryItemsRequest request) {
        for (Office365DiscoveryItem di : gr.getAll(Office365DiscoveryItem.class)) {
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }
            RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            itemRequest.setAsync(false);
            itemRequest.setPreferredErrorTarget(request.getPreferredErrorTarget());
            itemRequest.setSilent(request.isSilent());
            itemRequest.setSkipOnLockFail(request.isSkipOnLockFail());
            try {
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
