package com.company.product.hypervisors.nas.discovery.core;

import com.company.product.emulation.plugin.nas.discovery.NasDiscoveryEmulator;
import com.company.product.hypervisors.nas.discovery.core.call.DiscoverNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Refreshes and removes NAS discovery items. A refresh asks the item's transporter about its
 * share and stores the answer on the item's file share, which is created on the first refresh.
 */
@Service
public class NasDiscoveryService {

    /**
     * The group that new file shares are listed under.
     */
    static final String DEFAULT_GROUP_NAME = "All File Share";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private NasDiscoveryItemService nasDiscoveryItemService;

    @Autowired
    private NasFileShareService nasFileShareService;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private NasDiscoveryEmulator nasDiscoveryEmulator;

    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return gr.getInstanceCount(NasDiscoveryItem.class);
    }

    /**
     * In async mode failures inside the task reach the caller only through request.failure; in
     * sync mode they are thrown.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nas.services.inventory.task.discovery", taskContext -> {
                    try {
                        doRefresh(request.getDiscoveryItem());
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRefresh(request.getDiscoveryItem());
            }
        } catch (NasDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes every item that is not assigned to a tenant, one after the other; a failing item
     * does not stop the others.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws NasDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nas.services.inventory.task.discovery.all", taskContext -> {
                    try {
                        refreshEach(nasDiscoveryItemService.getAll());
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshEach(nasDiscoveryItemService.getAll());
            }
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * On import every item is refreshed; for any other reason only items left in intermediate
     * statuses.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NasDiscoveryServiceException {
        try {
            refreshEach(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? nasDiscoveryItemService.getAll()
                    : nasDiscoveryItemService.getInIntermediateStatuses());
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Rediscovers one file share, unless a stop is requested first.
     */
    public NasFileShare refresh(NasFileShare fileShare, StopListener stopListener) throws NasDiscoveryServiceException {
        if (stopListener != null && stopListener.isStopped()) {
            return fileShare;
        }
        return nasFileShareService.discover(new DiscoverNasFileShareRequest().setNasFileShare(fileShare));
    }

    public OperationCheckResponse canRemove(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(NasDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    private void refreshEach(Collection<NasDiscoveryItem> items) {
        for (NasDiscoveryItem di : items) {
            if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                continue;
            }
            try {
                doRefresh(di);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Marks the item updating, then discovers its file share (or, outside production mode,
     * emulates the discovery). A failed discovery leaves the item INACCESSIBLE and is rethrown.
     */
    private void doRefresh(NasDiscoveryItem di) throws Exception {
        nasDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
        if (!VersionService.isProductionMode()) {
            nasDiscoveryEmulator.emulateRefresh(di);
            return;
        }
        try {
            NasFileShare fileShare = findOrCreateFileShare(di);
            nasFileShareService.discover(new DiscoverNasFileShareRequest().setNasFileShare(fileShare));
            nasDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
        } catch (Throwable t) {
            alerter.error(t);
            markInaccessible(di);
            throw t instanceof NasDiscoveryServiceException ? (NasDiscoveryServiceException) t : new NasDiscoveryServiceException(t);
        }
    }

    private void markInaccessible(final NasDiscoveryItem di) throws Exception {
        nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, true);
        gr.write(() -> {
            NasFileShare fileShare = nasFileShareService.getByDi(gr.reattach(di));
            if (fileShare != null) {
                fileShare.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                fileShare.setUpdated(DatetimeUtils.getCurrentDatetime());
            }
        });
    }

    /**
     * The stored share of the item, or a new one made from the item's path and connection type in
     * the default group.
     */
    private NasFileShare findOrCreateFileShare(final NasDiscoveryItem di) throws Exception {
        return gr.writeAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                NasDiscoveryItem local = gr.reattach(di);
                NasFileShare existing = nasFileShareService.getByDi(local);
                if (existing != null) {
                    return (T) existing;
                }
                DateTime now = DatetimeUtils.getCurrentDatetime();
                NasFileShare fileShare = new NasFileShare()
                        .setDiscoveryItem(local)
                        .setNasGroup(findOrCreateDefaultGroup())
                        .setConnectionType(NasDiscoveryItem.CONNECTION_TYPE.CIFS == local.getConnectionType()
                                ? NasFileShare.CONNECTION_TYPE.CIFS : NasFileShare.CONNECTION_TYPE.NFS)
                        .setName(local.getPath())
                        .setPath(local.getPath())
                        .setUuid(UUID.randomUUID().toString())
                        .setAdded(now)
                        .setUpdated(now);
                fileShare.setCondition(Hierarchical.CONDITION.NORMAL);
                return (T) gr.save(fileShare);
            }
        });
    }

    private NasGroup findOrCreateDefaultGroup() {
        List<NasGroup> groups = gr.getMultipleByAttribute(NasGroup.class, null, "name", DEFAULT_GROUP_NAME);
        if (!groups.isEmpty()) {
            return groups.get(0);
        }
        return gr.save(new NasGroup().setName(DEFAULT_GROUP_NAME));
    }

    private void enqueue(final String taskNameKey, final TaskClosure closure) {
        this.taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
