/*
 * Refreshes, checks and deletes single VME virtual machines against the VME API, and records each
 * outcome as a condition on the stored VM. Each public entry reattaches the stored VM, looks up
 * its discovery item, and opens a VmeService from that item's host, port and credentials, which
 * try-with-resources closes after the call. A VM is either instance-level, with no server id and
 * matched by instance UUID, or server-level, matched by its server id among the instance's backing
 * servers. stillBacks and backingServerIds make that decision and treat an incomplete payload as
 * no evidence of removal. A refresh either passes the guest server or the instance to
 * VirtualMachineService.discover under a host chosen from the parent server, or marks the VM
 * NOT_FOUND or INACCESSIBLE.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.hypervisors.vme.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.libs.vme.exception.VmeNotFoundException;
import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.ServerRefDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.utils.DatetimeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmeRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractVmeDiscoveryOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private VmeDiscoveryDao dao;

    /**
     * Failures from doRun already arrive as VmeDiscoveryServiceException, so nothing is wrapped
     * here.
     */
    public void run(RefreshVirtualMachineRequest request) throws VmeDiscoveryServiceException {
        doRun(request.getVirtualMachine(), request.getStopListener());
    }

    /**
     * VMs are refreshed in list order, and the first failure ends the loop, so later VMs are left
     * unrefreshed. Any throwable is wrapped again, including one that is already a
     * VmeDiscoveryServiceException.
     */
    public void run(RefreshVirtualMachinesRequest request) throws VmeDiscoveryServiceException {
        try {
            for (VmeVirtualMachine vm : request.getVirtualMachines()) {
                doRun(vm, request.getStopListener());
            }
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * Returns the stillBacks verdict for the instance fetched by the VM's instance id. A
     * server-level VM whose instance reports an incomplete server list therefore counts as
     * existing. A failure from getInstance is rethrown wrapped rather than turned into false.
     */
    public boolean exists(VmeVirtualMachine virtualMachine) throws VmeDiscoveryServiceException {
        try {
            VmeVirtualMachine vm = reattachInitialized(virtualMachine);
            VmeDiscoveryItem di = resolveDiscoveryItem(virtualMachine);
            try (VmeService service = new VmeService(
                    di.getHost(),
                    di.getPort(),
                    di.getUsername(),
                    di.getPassword(),
                    null)) {
                return stillBacks(service.getInstance(vm.getVmId()), vm);
            }
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * A server-level VM is judged only by its server's power state, which must resolve to ON. An
     * instance-level VM is judged by instance status "running", compared case-insensitively. A
     * null server or null instance gives false.
     */
    public boolean isRunning(VmeVirtualMachine virtualMachine) throws VmeDiscoveryServiceException {
        try {
            VmeVirtualMachine vm = reattachInitialized(virtualMachine);
            VmeDiscoveryItem di = resolveDiscoveryItem(virtualMachine);
            try (VmeService service = new VmeService(
                    di.getHost(),
                    di.getPort(),
                    di.getUsername(),
                    di.getPassword(),
                    null)) {
                if (vm.getServerId() != null) {
                    ServerDto server = service.getServer(vm.getServerId());
                    return server != null && VmSummaryProvider.POWER_STATE.ON ==
                            VirtualMachineService.resolveServerPowerState(server.getPowerState());
                }
                InstanceDto instance = service.getInstance(vm.getVmId());
                return instance != null && "running".equalsIgnoreCase(instance.getStatus());
            }
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * The remote instance is deleted only when it still backs the VM and the VM is its sole
     * backing server. If the instance no longer backs the VM, only the local record is removed.
     * Example: backing {7} with server id 7 deletes the instance. Backing {7, 8}, or a list that
     * is not reported, throws before the local removal, so both records stay.
     */
    public void destroyVirtualMachine(VmeVirtualMachine virtualMachine) throws VmeDiscoveryServiceException {
        try {
            VmeVirtualMachine vm = reattachInitialized(virtualMachine);
            VmeDiscoveryItem di = resolveDiscoveryItem(virtualMachine);
            try (VmeService service = new VmeService(
                    di.getHost(),
                    di.getPort(),
                    di.getUsername(),
                    di.getPassword(),
                    null)) {
                InstanceDto instance = service.getInstance(vm.getVmId());
                if (stillBacks(instance, vm)) {
                    // The instance is only deleted once the registered VM is
                    // confirmed to be its single guest server.
                    Set<Long> backing = backingServerIds(instance);
                    boolean soleBackingServer = backing != null
                            && backing.size() == 1
                            && (vm.getServerId() == null || backing.contains(vm.getServerId()));
                    if (!soleBackingServer) {
                        throw new IllegalStateException("VME VM " + vm.getName()
                                + " cannot be confirmed as the only guest server of instance "
                                + vm.getVmId() + " (backing servers: "
                                + (backing == null ? "not reported" : backing)
                                + "); refusing to delete the instance");
                    }
                    // The instance is addressed by the VM's instance id, not by its server id, so
                    // this removes the whole instance.
                    service.apiDelete("/api/instances/" + vm.getVmId());
                }
            }
            // Runs only after the service is closed and only when no exception was thrown earlier,
            // so a refused delete leaves the local VM in place.
            gr.write(() -> gr.remove(gr.reattach(vm)));
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * A VmeDiscoveryServiceException is rethrown unchanged so that doRefresh's exceptions are not
     * wrapped twice.
     */
    private void doRun(VmeVirtualMachine virtualMachine, StopListener stopListener) throws VmeDiscoveryServiceException {
        try {
            VmeVirtualMachine vm = reattachInitialized(virtualMachine);
            VmeDiscoveryItem di = resolveDiscoveryItem(virtualMachine);
            try (VmeService service = new VmeService(
                    di.getHost(),
                    di.getPort(),
                    di.getUsername(),
                    di.getPassword(),
                    null)) {
                doRefresh(vm, service);
            }
        } catch (VmeDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * The closure reattaches the VM and passes its discovery item to initialize before returning
     * it, because callers read the host, port, username and password from the result outside the
     * closure.
     */
    private VmeDiscoveryItem resolveDiscoveryItem(VmeVirtualMachine virtualMachine) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VmeVirtualMachine localVm = gr.reattach(virtualMachine);
                VmeDiscoveryItem di = localVm.getDiscoveryItem();
                gr.initialize(di);
                return (T) di;
            }
        });
    }

    /**
     * Works in two stages. The first classifies the instance as NORMAL or NOT_FOUND, or marks the
     * VM INACCESSIBLE and throws. The second stage runs only for NORMAL and resolves the guest
     * server and host before discovery.
     */
    private void doRefresh(VmeVirtualMachine vm, VmeService service) throws VmeDiscoveryServiceException {
        try {
            InstanceDto instance = null;
            Hierarchical.CONDITION condition;
            try {
                instance = service.getInstance(vm.getVmId());
                condition = stillBacks(instance, vm)
                        ? Hierarchical.CONDITION.NORMAL
                        : Hierarchical.CONDITION.NOT_FOUND;
            } catch (VmeNotFoundException t) {
                // A not-found error is reported, but the refresh then completes normally with the
                // VM marked NOT_FOUND.
                alerter.error(t);
                condition = Hierarchical.CONDITION.NOT_FOUND;
            } catch (Throwable t) {
                alerter.error(t);
                markAs(vm, Hierarchical.CONDITION.INACCESSIBLE);
                throw new VmeDiscoveryServiceException(t);
            }

            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    // The guest is first taken from the instance's container details, which makes
                    // it embedded. Only when that yields nothing for a server-level VM is the
                    // guest fetched by server id, and a null fetch marks the VM NOT_FOUND and
                    // skips discovery.
                    ServerDto guest = backingGuestServer(instance, vm);
                    boolean embedded = guest != null;
                    if (guest == null && vm.getServerId() != null) {
                        guest = service.getServer(vm.getServerId());
                        if (guest == null) {
                            markAs(vm, Hierarchical.CONDITION.NOT_FOUND);
                            return;
                        }
                    }
                    // The embedded flag lets resolveHost fetch the server again when the embedded
                    // copy carries no parent reference.
                    VmeHost host = resolveHost(vm, guest, embedded, service);
                    if (guest != null) {
                        Set<Long> backing = backingServerIds(instance);
                        // The single-backing flag is true only for a set with exactly one id.
                        // Backing {7} gives true, while {7, 8} or an incomplete payload (null)
                        // gives false.
                        virtualMachineService.discover(host, guest, instance.getId(), vm.getName(),
                                backing != null && backing.size() == 1, DatetimeUtils.getCurrentDatetime());
                    } else {
                        // This branch is reached only by an instance-level VM, which is discovered
                        // from the instance payload itself.
                        virtualMachineService.discover(host, instance, DatetimeUtils.getCurrentDatetime());
                    }
                } catch (Throwable t) {
                    // Failures in host resolution and in discover both leave the VM INACCESSIBLE
                    // before the exception propagates.
                    markAs(vm, Hierarchical.CONDITION.INACCESSIBLE);
                    throw new VmeDiscoveryServiceException(t);
                }
            } else {
                // The condition can only be NOT_FOUND here.
                markAs(vm, condition);
            }
        } catch (VmeDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * Picks the host the VM must be registered under.
     *
     * The stored host is only replaced when the parent server points at a
     * registered host that differs from the stored one. When the parent server
     * matches no registered host, the stored host is kept and a warning is
     * raised instead.
     */
    private VmeHost resolveHost(VmeVirtualMachine vm, ServerDto guest, boolean embedded, VmeService service)
            throws Exception {
        // Only an embedded guest is fetched again. A guest that was already fetched by server id
        // is used as-is, even without a parent.
        Long placement = parentServerId(guest);
        if (placement == null && embedded && vm.getServerId() != null) {
            placement = parentServerId(service.getServer(vm.getServerId()));
        }
        // A final copy is needed so that the anonymous closure can capture the value.
        final Long parentServerId = placement;
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VmeVirtualMachine localVm = gr.reattach(vm);
                VmeHost stored = localVm.getHost();
                VmeHost host = placementHost(stored, parentServerId,
                        dao.listHosts(localVm.getDiscoveryItem().getId()));
                // The reference comparison works because placementHost returns either the stored
                // reference itself or an element of the listed hosts. A different reference means
                // the VM moved. A known parent id that matches neither the stored host nor any
                // listed host only raises a warning.
                if (host != stored) {
                    alerter.l7info("vme.services.discovery.vm.host.moved", new Object[]{
                            localVm.getName(), host.getName(), stored.getName()});
                } else if (parentServerId != null && !parentServerId.equals(host.getServerId())) {
                    alerter.l7warn("vme.services.discovery.vm.host.unknown", new Object[]{
                            localVm.getName(), parentServerId, host.getName()});
                }
                return (T) host;
            }
        });
    }

    /**
     * Returns the host matching the VM parent server, or the stored host when
     * there is no parent reference or no registered host matches it.
     */
    static VmeHost placementHost(VmeHost stored, Long parentServerId, List<VmeHost> hosts) {
        if (parentServerId == null || (stored != null && parentServerId.equals(stored.getServerId()))) {
            return stored;
        }
        for (VmeHost host : hosts) {
            if (parentServerId.equals(host.getServerId())) {
                return host;
            }
        }
        return stored;
    }

    /**
     * A null server and a server without a parent reference both give null.
     */
    static Long parentServerId(ServerDto server) {
        ServerRefDto parent = server == null ? null : server.getParentServer();
        return parent == null ? null : parent.getId();
    }

    /**
     * Falls back to the numeric id as text, so an instance with no UUID and id 42 compares as
     * "42".
     */
    private static String instanceUuid(InstanceDto instance) {
        return instance.getUuid() != null ? instance.getUuid() : String.valueOf(instance.getId());
    }

    /**
     * Example for a server-level VM with server id 4: backing {3, 4} gives true, {3} gives false,
     * and null gives true.
     */
    private static boolean stillBacks(InstanceDto instance, VmeVirtualMachine vm) {
        if (instance == null) {
            return false;
        }
        if (vm.getServerId() == null) {
            // Instance-level VM: identified purely by instance.
            return vm.getUuid().equals(instanceUuid(instance));
        }
        Set<Long> backing = backingServerIds(instance);
        // A partial or empty response never flags the VM as removed.
        return backing == null || backing.contains(vm.getServerId());
    }

    /**
     * Collects the guest server identifiers an instance payload reports.
     *
     * Returns null whenever the payload is not fully trustworthy (no server list
     * at all, a null server entry, or a detail with an unresolvable server), so
     * callers never treat an incomplete response as evidence of anything.
     */
    private static Set<Long> backingServerIds(InstanceDto instance) {
        // A non-empty server list takes precedence, and container details are read only when that
        // list is null or empty.
        if (instance.getServers() != null && !instance.getServers().isEmpty()) {
            if (instance.getServers().stream().anyMatch(Objects::isNull)) {
                return null;
            }
            return new HashSet<>(instance.getServers());
        }
        if (instance.getContainerDetails() != null && !instance.getContainerDetails().isEmpty()) {
            Set<Long> ids = new HashSet<>();
            for (ContainerDetailDto detail : instance.getContainerDetails()) {
                if (detail.getServer() != null && detail.getServer().getId() != null) {
                    ids.add(detail.getServer().getId());
                } else {
                    return null;
                }
            }
            // Duplicate ids collapse in the set, so two details both naming server 7 yield {7}.
            // That set counts as a single backing server in destroyVirtualMachine.
            return ids.isEmpty() ? null : ids;
        }
        // Neither list is present, so nothing can be concluded.
        return null;
    }

    /**
     * Resolves the guest server embedded in the instance payload, when the
     * stored VM is the guest server of that instance.
     */
    private static ServerDto backingGuestServer(InstanceDto instance, VmeVirtualMachine vm) {
        // Returns null for an instance-level VM or a payload without container details, and
        // doRefresh then fetches the server itself.
        if (vm.getServerId() == null || instance.getContainerDetails() == null) {
            return null;
        }
        for (ContainerDetailDto detail : instance.getContainerDetails()) {
            ServerDto server = detail.getServer();
            // The first detail whose server id matches wins. Details with no server are skipped
            // here, although backingServerIds treats them as incomplete.
            if (server != null && vm.getServerId().equals(server.getId())) {
                return server;
            }
        }
        return null;
    }

    /**
     * The returned VM is used outside the closure, so its host is passed to initialize before the
     * closure returns.
     */
    private VmeVirtualMachine reattachInitialized(VmeVirtualMachine virtualMachine) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VmeVirtualMachine localVm = gr.reattach(virtualMachine);
                // Initialize the host so it is usable after the read.
                gr.initialize(localVm.getHost());
                return (T) localVm;
            }
        });
    }

    /**
     * Only the updated timestamp and the condition change, and the VM's other stored fields are
     * left as they were.
     */
    private void markAs(VmeVirtualMachine virtualMachine, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            VmeVirtualMachine vmLocal = gr.reattach(virtualMachine);
            vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCondition(condition);
        });
    }
}
