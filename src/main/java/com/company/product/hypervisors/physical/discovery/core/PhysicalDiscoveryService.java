/*
 * Acts as the entry point for physical-machine discovery, handing create, update, refresh,
 * rollback and remove work to operation beans and wrapping most failures in
 * PhysicalDiscoveryServiceException or HypervisorDiscoveryServiceException. Refreshes of one or
 * all discovery items run either inline or as a queued task, and a queued task reports its outcome
 * through the request's success or failure callbacks instead of throwing. As a
 * ConfigurationInfoIntegration it reports discovery-item, backup and replica counts. getFolders
 * turns a source vid into a matching discovery item and machine pair before browsing folders on
 * that machine.
 */
package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.dao.PhysicalDiscoveryDao;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshPhysicalMachineOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.fencing.DiscoveryItemAssignedByMasterAlarm;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PhysicalDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RefreshPhysicalMachineOperation refreshPhysicalMachineOperation;

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    private PhysicalDiscoveryDao physicalDiscoveryDao;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    public PhysicalDiscoveryItem create(CreatePhysicalDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        try {
            // The host check runs over every stored discovery item, using each item's host, before
            // anything is created. If it throws, the create call never happens.
            MultiTenantUtils.checkHostNotAssignedByMaster(gr.getAll(PhysicalDiscoveryItem.class), request.getHost(),
                    PhysicalDiscoveryItem::getHost, DiscoveryItemAssignedByMasterAlarm.Kind.MACHINE);
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            // Catching Throwable means Errors as well as exceptions reach the caller wrapped in
            // this one checked type.
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    public PhysicalDiscoveryItem update(UpdatePhysicalDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * With an async request the outer try only covers queueing the task, so a failure inside the
     * queued work goes to request.failure and is never thrown from here. A synchronous run throws
     * straight through to the wrapper below and does not call success or failure.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("physical.services.inventory.task.discovery", (container) -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        // success is reached only when run returns normally; any throw skips it
                        // and goes to failure.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    public void rollback(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
        try {
            // The state change runs only after rollback returns, so a failing rollback leaves the
            // tenant state untouched.
            manageDiscoveryItemOperation.rollback(di);
            manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws PhysicalDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Works like the single-item refresh: queued work reports through the request
                // callbacks, and inline work throws through the wrapper.
                enqueue("physical.services.inventory.task.discovery.all", (container) -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Unlike most methods here, exceptions from canRun reach the caller unwrapped.
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    // the credential can be removed only if no discovery item uses it
    public OperationCheckResponse canRemove(Credential credential) throws HypervisorDiscoveryServiceException {
        try {
            // Every discovery item that references this credential blocks removal. For example,
            // two matching items give a response carrying both of them and a false flag, while an
            // empty list gives true.
            List<PhysicalDiscoveryItem> blockedDis = physicalDiscoveryItemService.getByCredentialVid(InventoryTypeService.toVid(credential));
            return new OperationCheckResponse(blockedDis, null, blockedDis.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public void remove(PhysicalDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // No pre-check happens here, and exceptions from run reach the caller unchanged.
        removeDiscoveryItemOperation.run(di);
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task name is looked up through Lang from the given key. BasicAccountInfo.create() is
        // evaluated on the calling thread when the task is queued, not when it later runs.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // True once at least one discovery item is counted. Because this is a call through this
        // rather than the Spring proxy, getDiscoveryItemCount's own transaction attributes are not
        // applied, and it runs inside this method's read-only transaction.
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        try {
            // Checked exceptions are rethrown as RuntimeException, so the method declares none.
            return this.backupObjectService.getCountByHvType(CommonConstants.HvType.PHYSICAL);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getDiscoveryItemCount() {
        return this.physicalDiscoveryDao.getDiscoveredItemCount();
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getNonAixDiscoveryItemCount() {
        // Same kind of count as getDiscoveryItemCount, but AIX items are left out.
        return this.physicalDiscoveryDao.getNonAixDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        // Physical discovery reports no replicas, so this is always zero.
        return 0;
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws PhysicalDiscoveryServiceException{
        // Exceptions from the operation pass through unchanged; only the declared checked type can
        // come out.
        this.refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public PhysicalMachine refresh(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        try {
            this.refreshPhysicalMachineOperation.run(new RefreshPhysicalMachineRequest(pm));
            // The instance returned by gr.reattach is what the caller gets, not the pm passed in,
            // so callers should keep using the returned machine.
            return  gr.reattach(pm);
        } catch (Exception e) {
            throw new PhysicalDiscoveryServiceException(e);
        }
    }

    public int getTotalNumberOfDiscoveredPhysicalMachines() throws PhysicalDiscoveryServiceException {
        try {
            return this.physicalMachineService.getDiscoveredPhysicalMachineCount();
        } catch (Exception e) {
            throw new PhysicalDiscoveryServiceException(e);
        }
    }

    public FileLevelResponseDto getFolders(String sourceVid, String parentFolder) throws PhysicalDiscoveryServiceException {
        try {
            String typeName;
            try {
                // A null result and a parse RuntimeException both leave typeName null, and both
                // lead to the same invalid-type error below.
                Pair<String, Long> typeInfo = InventoryTypeService.fromVid(sourceVid);
                typeName = typeInfo == null ? null : typeInfo.getOne();
            } catch (RuntimeException parseError) {
                typeName = null;
            }

            if (typeName == null) {
                throw new PhysicalDiscoveryServiceException(Lang.get("common.error.invalid.type"));
            }

            PhysicalDiscoveryItem di;
            PhysicalMachine pm;
            // Two source types are accepted, and each resolves the other half of the pair. A
            // discovery-item vid loads the item and then its machine; a machine vid loads the
            // machine and then reattaches its discovery item.
            if (PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeName().equals(typeName)) {
                di = (PhysicalDiscoveryItem) InventoryUtils.get(gr, sourceVid);
                pm = (di == null) ? null : physicalMachineService.getByDi(di);
            } else if (PhysicalConstants.TYPE.PM.getTypeName().equals(typeName)) {
                pm = (PhysicalMachine) InventoryUtils.get(gr, sourceVid);
                di = (pm == null) ? null : gr.reattach(pm.getDiscoveryItem());
            } else {
                throw new PhysicalDiscoveryServiceException(Lang.get("common.error.invalid.type"));
            }

            // If either half of the pair is missing, the error message includes the original
            // sourceVid.
            if (pm == null || di == null) {
                throw new PhysicalDiscoveryServiceException(Lang.get("physical.services.discovery.browse.no.machine", sourceVid));
            }

            return this.physicalMachineService.getFolders(pm, di, parentFolder);
        } catch (PhysicalDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }
}
