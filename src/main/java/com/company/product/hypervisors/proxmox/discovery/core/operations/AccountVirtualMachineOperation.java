/*
 * Turns a Proxmox VM configuration into a stored VirtualMachine by calling the VM service. When a
 * stop listener is given and the first lookup finds nothing, it waits once for a committed record.
 * In multitenant mode, on a non-master tenant, it then registers the VM with the master tenant.
 * run passes the request's discovery item and host through gr.reattach, then hands them to
 * doAccount. Any failure reaches the caller as ProxmoxDiscoveryServiceException, except failures
 * during master registration, which are only reported through the alerter.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The type Account virtual machine operation.
 */
@Component("ProxmoxAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractProxmoxDiscoveryOperation {

    /**
     * Used only by createVmInMasterIfAny, to create the master-side VM and then link its vid to
     * the host's master vid.
     */
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * Run account virtual machine operation.
     *
     * @param request the request
     * @return the account virtual machine response
     * @throws ProxmoxDiscoveryServiceException the ProxmoxDiscoveryServiceException
     */
    public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws ProxmoxDiscoveryServiceException {
        // Catching Throwable means Errors and runtime exceptions also reach the caller wrapped,
        // and a ProxmoxDiscoveryServiceException from doAccount is wrapped a second time.
        try {
            VirtualMachine vm = doAccount(request.getVm(), gr.reattach(request.getDi()), gr.reattach(request.getHost()), request.isReplica(), request.getStopListener());
            return new AccountVirtualMachineResponse(vm);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Discovers the given Proxmox VM and returns it reattached.
     *
     * @param proxmoxVm    the proxmox vm
     * @param di           the discovery item
     * @param host         the host
     * @param isReplica    the is replica
     * @param stopListener the stop listener
     * @return the virtual machine that was discovered
     */
    private VirtualMachine doAccount(final VirtualMachineConfig proxmoxVm, final ProxmoxDiscoveryItem di, final ProxmoxHost host, final boolean isReplica, final StopListener stopListener) throws ProxmoxDiscoveryServiceException {
        try {
            // The timestamp is taken once, so the retry at awaitCommittedVm reuses the same
            // request and time.
            final VmDiscoveryRequest request = new VmDiscoveryRequest(di, host, proxmoxVm, DatetimeUtils.getCurrentDatetime());
            VirtualMachine discoveredVm = virtualMachineService.discover(request);
            // With no stop listener there is no retry, and a null result goes straight to the
            // not-resolved error below.
            if (discoveredVm == null && stopListener != null) {//wait for the discovery master transaction to commit the data and try again
                discoveredVm = virtualMachineService.awaitCommittedVm(request, stopListener);
                // A stopped listener with no VM reports "stopped" instead of "not resolved". A
                // null result with a listener that is not stopped falls through to the next check.
                if (discoveredVm == null && stopListener.isStopped()) {
                    throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.account.stopped", new Object[]{proxmoxVm.getName()}));
                }
            }

            // A VM without an id counts as unresolved, because the master request needs
            // discoveredVm.getId().
            if (discoveredVm == null || discoveredVm.getId() == null) {
                throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.account.not.resolved", new Object[]{proxmoxVm.getName()}));
            }
            // Runs before the reattach below, and its own catch keeps any failure from stopping
            // the accounting.
            this.createVmInMasterIfAny(discoveredVm, isReplica);
            final VirtualMachine accountedVm = gr.reattach(discoveredVm);
            // The reattached result is checked on its own and gives the same not-resolved message.
            if (accountedVm == null) {
                throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.account.not.resolved", new Object[]{proxmoxVm.getName()}));
            }
            return accountedVm;
        } catch (Throwable t) {
            // The stopped and not-resolved exceptions thrown above are also caught here, so
            // callers get them as the cause of a new exception.
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Create vm in master if any.
     *
     * @param discoveredVm the created VM to replicate
     * @param isReplica    true if a replica
     */
    @SuppressWarnings("JpaQueryApiInspection")
    private void createVmInMasterIfAny(final VirtualMachine discoveredVm, final boolean isReplica) {
        try {//should not affect discovery so surround with try/catch
            final ProxmoxHost host = gr.reattach(discoveredVm.getHost());
            // All four conditions must hold. The last one, no master vid yet, makes repeated
            // accounting skip VMs already linked to the master.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant() &&
                    MultiTenantUtils.isAssignedHost(host) && discoveredVm.getMasterTenantVid() == null) {
                final CreateVirtualMachineForMasterRequest createVirtualMachineForMasterRequest = new CreateVirtualMachineForMasterRequest(
                        CommonConstants.HvType.PROXMOX, discoveredVm.getId(), MultitenancyInfoService.getTenantIdentifier());
                createVirtualMachineForMasterRequest.setReplica(isReplica);
                final VirtualMachine savedVm = tenantInventoryDiscoverService.createVirtualMachineFromLocalToMaster(createVirtualMachineForMasterRequest);
                // Needs a non-null savedVm and host; if either is null, the NullPointerException
                // ends up in the catch below.
                tenantInventoryDiscoverService.updateAssignedVid(new UpdateAssignedVidRequest(savedVm.getMasterTenantVid(),
                        host.getMasterTenantVid(), MultitenancyInfoService.getTenantIdentifier(), CommonConstants.HvType.PROXMOX));
            }
        } catch (Throwable t) {
            // Any failure, including a null host from the reattach, is only reported and never
            // rethrown.
            alerter.error(t);
        }
    }
}
