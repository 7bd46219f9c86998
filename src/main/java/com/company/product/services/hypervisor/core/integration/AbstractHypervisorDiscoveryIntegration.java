package com.company.product.services.hypervisor.core.integration;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * What the hypervisor discovery integrations share: refreshing every server, checking and removing
 * the transporters a server has, refreshing the servers a tenant change left behind and the support
 * information of the hosts. Each integration hands in what differs: its servers, the transporters
 * of a server, the vids a check skips, the refresh of one server. Failures come as
 * HypervisorDiscoveryServiceException.
 */
public abstract class AbstractHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;
    @Autowired
    @Lazy
    protected TransporterService transporterService;

    @FunctionalInterface
    protected interface CheckedFunction<A, R> {
        R apply(A argument) throws Exception;
    }

    @FunctionalInterface
    protected interface CheckedConsumer<A> {
        void accept(A argument) throws Exception;
    }

    /**
     * Answers the call; whatever it throws comes as HypervisorDiscoveryServiceException.
     */
    protected static <T> T call(Callable<T> call) throws HypervisorDiscoveryServiceException {
        try {
            return call.call();
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @FunctionalInterface
    protected interface CheckedRunnable {
        void run() throws Exception;
    }

    /**
     * Runs the call; whatever it throws comes as HypervisorDiscoveryServiceException.
     */
    protected static void run(CheckedRunnable call) throws HypervisorDiscoveryServiceException {
        try {
            call.run();
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Each server of the type is refreshed in turn; the first failure ends the run.
     */
    protected void refreshAll(RefreshAllRequest request, Class<? extends DiscoveryItem> type) throws HypervisorDiscoveryServiceException {
        for (DiscoveryItem di : gr.getAll(type)) {
            RefreshRequest itemRequest = request.copyTo(new RefreshRequest());
            itemRequest.setDiscoveryItem(di);
            refresh(itemRequest);
        }
    }

    /**
     * The first transporter that cannot be removed answers; each check skips the vids given for its
     * transporter.
     */
    protected OperationCheckResponse canRemoveTransporters(DiscoveryItem discoveryItem, Callable<List<TransporterHost>> transporters,
            CheckedFunction<TransporterHost, List<String>> skippedVids) throws HypervisorDiscoveryServiceException {
        return call(() -> {
            List<TransporterHost> hosts = transporters.call();
            if (hosts.isEmpty()) {
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }
            boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(discoveryItem);
            OperationCheckResponse result = null;
            for (TransporterHost th : hosts) {
                result = transporterService.canRemove(new CanRemoveTransporterRequest()
                        .setTransporterHost(th).setSkippedVidList(skippedVids.apply(th)).setFromMasterTenant(fromMasterTenant));
                if (!result.isCanProceed()) {
                    return result;
                }
            }
            return result;
        });
    }

    protected ListTransporterHostResponse getAssignedTransporters(Callable<List<TransporterHost>> transporters)
            throws HypervisorDiscoveryServiceException {
        return call(() -> new ListTransporterHostResponse(transporters.call().stream().filter(MultiTenantUtils::isAssignedTransporter)
                .map(TransporterHost::getMasterTenantVid).collect(Collectors.toList())));
    }

    /**
     * The transporters of the server, when asked for, are removed one by one.
     */
    protected void removeTransporters(RemoveDiscoveryItemRequest request, Callable<List<TransporterHost>> transporters)
            throws HypervisorDiscoveryServiceException {
        try {
            if (request.isRemoveTransporter()) {
                for (TransporterHost host : transporters.call()) {
                    RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host)
                            .setDestroy(request.isUninstallTransporter());
                    removeTransporterRequest.setAsync(false);
                    transporterService.remove(removeTransporterRequest);
                }
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * On import every server of the type is refreshed, otherwise those left in an intermediate
     * status; servers assigned from the master tenant are skipped, and a failure of one is only
     * alerted.
     */
    protected <D extends DiscoveryItem> void refreshOrphaned(MultitenancyConstants.STATE_CHANGE_REASON reason, Class<D> type,
            Callable<? extends Collection<D>> intermediate, CheckedConsumer<D> refresh) throws HypervisorDiscoveryServiceException {
        try {
            Collection<D> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) ? gr.getAll(type) : intermediate.call();
            for (D di : items) {
                if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                    continue;
                }
                try {
                    refresh.accept(di);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The request of a refresh that a tenant change asks for: run at once, failures alarmed, a
     * locked server skipped.
     */
    protected static <R extends AsyncSupportedRequest> R orphanedRefreshRequest(R request) {
        request.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
        request.setSkipOnLockFail(true);
        return request;
    }

    /**
     * One entry per host of the type: its version, sockets and VMs.
     */
    protected <H extends VirtualHost> CollectSupportInformationForHostsResponse collectSupportInformation(Class<H> type,
            Function<H, String> hwVersion, CheckedFunction<H, Integer> vmCount) throws HypervisorDiscoveryServiceException {
        return call(() -> {
            List<HostInfo> hostInfoList = new ArrayList<>();
            gr.read(() -> {
                for (H host : gr.getAll(type)) {
                    hostInfoList.add(new HostInfo().setHwVersion(hwVersion.apply(host))
                            .setSocketCount(host.getSocketCount() == null ? 0 : host.getSocketCount()).setVmCount(vmCount.apply(host)));
                }
            });
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
        });
    }

    /**
     * The vid of the server that a host of the type belongs to; a host of another type is not
     * supported.
     */
    protected String getDiFromVirtualHost(VirtualHost virtualHost, Class<? extends DiscoveryItemAware<?>> type)
            throws HypervisorDiscoveryServiceException {
        if (!type.isInstance(virtualHost)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        return InventoryTypeService.toVid(gr.reattach(type.cast(virtualHost)).getDiscoveryItem());
    }

    /**
     * Whether the VM exists on its host; outside production mode no call reaches a host, and a VM
     * exists while the inventory holds it.
     */
    protected boolean exists(VirtualMachine virtualMachine, CheckedFunction<VirtualMachine, Boolean> onHost)
            throws HypervisorDiscoveryServiceException {
        return call(() -> VersionService.isProductionMode() ? onHost.apply(virtualMachine)
                : InventoryUtils.get(gr, InventoryTypeService.toVid(virtualMachine)) != null);
    }

    /**
     * Whether the VM of the type runs on its host; outside production mode, whether its stored power
     * state is ON. An item of another type is not supported.
     */
    protected <V extends VirtualMachine> boolean isRunning(SourceItem sourceItem, Class<V> type, CheckedFunction<V, Boolean> onHost)
            throws HypervisorDiscoveryServiceException {
        if (!type.isInstance(sourceItem)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        return call(() -> {
            if (!VersionService.isProductionMode()) {
                return ((VirtualMachine) InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sourceItem))).getPowerState()
                        == VmSummaryProvider.POWER_STATE.ON;
            }
            return onHost.apply(type.cast(sourceItem));
        });
    }

    /**
     * Powers the VM on or off on its host; outside production mode the VM takes the power state
     * asked for in the inventory.
     */
    protected <V extends VirtualMachine> void changeVmPowerState(ChangeVmPowerStateRequest request, Class<V> type,
            BiConsumer<V, VmSummaryProvider.POWER_STATE> storedPowerState, CheckedConsumer<V> powerOn, CheckedConsumer<V> powerOff)
            throws HypervisorDiscoveryServiceException {
        run(() -> {
            V vm = type.cast(request.getVirtualMachine());
            if (!VersionService.isProductionMode()) {
                gr.write(() -> storedPowerState.accept(gr.reattach(vm), request.isPowerOn()
                        ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF));
            } else if (request.isPowerOn()) {
                powerOn.accept(vm);
            } else {
                powerOff.accept(vm);
            }
        });
    }

    /**
     * A connection failure is described as such, any other as a generic one.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        return new DescribeExceptionResponse(Utils.isConnectionException(cause) ? DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION
                : DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC, Utils.getDescription(cause));
    }

    @Override
    public boolean isUsedAsTemporaryVm(String itemUuid, String virtualMachineName) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String sourceItemUuid) {
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        throw new FeatureNotSupportedException();
    }
}
