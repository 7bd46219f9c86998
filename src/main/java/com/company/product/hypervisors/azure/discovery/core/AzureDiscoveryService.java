/*
 * Exposes Azure discovery actions by delegating to operation beans. Create, update, rollback and
 * both refreshes wrap any Throwable in AzureDiscoveryServiceException. The refreshes either run
 * inline or queue a task named by a localized key. Remove, canRemove and orphan refresh pass
 * exceptions through unwrapped. As a ConfigurationInfoIntegration it reports configured when the
 * DAO counts at least one discovery item, and reports zero backups and replicas.
 */
package com.company.product.hypervisors.azure.discovery.core;

import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.dao.AzureDiscoveryDao;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AzureDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private AzureDiscoveryDao azureDiscoveryDao;

    /**
     * The task name is localized and BasicAccountInfo.create() is called on the calling thread at
     * queue time, not when the task runs.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        this.taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }


    /**
     * Catching Throwable means errors and runtime exceptions from the operation are wrapped too,
     * not only checked ones.
     */
    public AzureDiscoveryItem create(final CreateAzureDiscoveryItemRequest request)
            throws AzureDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    public AzureDiscoveryItem update(final UpdateAzureDiscoveryItemRequest request)
            throws AzureDiscoveryServiceException {

        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }


    /**
     * Async calls return once queued and report the outcome only through the request's success or
     * failure callbacks, so the outer catch covers just the queueing. Sync calls run inline,
     * throw a returned failure wrapped like any other and call no callback.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws AzureDiscoveryServiceException {

        try {
            if (request.isAsync()) {
                // The inner catch routes an exception thrown by run to the failure callback as
                // well, so a returned failure and a thrown one end the task the same way.
                enqueue("azure.services.inventory.task.discovery", (factory) -> {
                    Throwable failure;
                    try {
                        failure = refreshDiscoveryItemOperation.run(request);
                    } catch (Throwable t) {
                        failure = t;
                    }

                    if (failure == null) {
                        request.success();
                    } else {
                        request.failure(failure);
                    }
                });
            } else {
                // run reports failure by returning a Throwable rather than throwing. Rethrowing it
                // here sends it to the outer catch, which wraps it like any other.
                Throwable failure = refreshDiscoveryItemOperation.run(request);
                if (failure != null) {
                    throw failure;
                }
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }


    /**
     * Unlike refresh, this operation signals failure only by throwing. The async path calls
     * success only when run returns normally, and the sync path calls no callback.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws AzureDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.discovery.all", (factory) -> {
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
            throw new AzureDiscoveryServiceException(t);
        }
    }


    /**
     * Exceptions from the operation propagate as thrown, without extra wrapping.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AzureDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Only asks the operation whether removal may run and returns its answer; nothing is removed.
     */
    public OperationCheckResponse canRemove(AzureDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * Exceptions from the removal propagate as thrown, without wrapping.
     */
    public void remove(AzureDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    public void rollback(final AzureDiscoveryItem di) throws AzureDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * True exactly when the DAO counts one or more discovered items, for example false on an empty
     * table.
     */
    @Override
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Always 0; this integration reports no backup count.
     */
    @Override
    public long getBackupCount() {
        return 0;
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return azureDiscoveryDao.getDiscoveredItemCount();
    }

    /**
     * Always 0; this integration reports no replica count.
     */
    @Override
    public long getReplicaCount() {
        return 0;
    }
}
