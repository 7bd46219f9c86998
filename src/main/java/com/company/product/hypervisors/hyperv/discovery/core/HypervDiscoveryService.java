package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * What the Hyper-V jobs ask of the discovery: target folders on hosts, and putting the VMs and
 * recovery points they create into the inventory (or taking them out) without waiting for the
 * next refresh; and the refresh of a Hyper-V discovery item.
 */
@Service("HypervDiscoveryService")
public class HypervDiscoveryService {
    private static final Object PATH_LOCK = new Object();

    @Autowired
    private GenericResolver gr;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Refreshes the discovery item at once, or in a queued task that reports to the request when it
     * is asynchronous.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("hyperv.services.inventory.task.discovery"), BasicAccountInfo.create(), taskContext -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Creates the folder on the host through its administrative share (e.g. "D:\VMs" as
     * smb://host/D$/VMs/), over the proxy transporter when one is given, and records it as a path
     * of the host. Outside production mode only the record is made.
     */
    public CreatePathResponse createPath(final CreatePathRequest request) throws HypervDiscoveryServiceException {
        try {
            final HypervHost host = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(request.getHost());
                }
            });
            final String path = request.getPath();

            HostInfo hostInfo = new HostInfo(
                    host.getHostNameOrIp(),
                    request.getDiscoveryItem().getUsername(),
                    request.getDiscoveryItem().getPassword(),
                    request.getProxyTransporter() != null ? request.getProxyTransporter().toTransporterHostProxyInfoDto() : null,
                    HostInfo.OS_TYPE.WINDOWS
            );
            String smbPath = "smb://" + host.getHostNameOrIp() + "/" + path.replaceFirst(":", "\\$").replace('\\', '/');
            if (!smbPath.endsWith("/")) {
                smbPath += "/";
            }
            if (VersionService.isProductionMode()) {
                SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();
                deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
            }

            // The objects of a job create their folders at once: the lookup and the insert are
            // serialized, so a folder that several of them name is recorded once.
            Path storedPath;
            synchronized (PATH_LOCK) {
                storedPath = gr.writeInNewAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        HypervHost localHost = gr.reattach(host);
                        Path existing = gr.getSingleByAttribute(Path.class, null, "host", localHost, "name", path);
                        if (existing != null) {
                            return (T) existing;
                        }
                        DateTime now = DatetimeUtils.getCurrentDatetime();
                        Path created = new Path().setHost(localHost).setName(path).setAdded(now).setUpdated(now);
                        created.setCondition(Hierarchical.CONDITION.NORMAL);
                        // A folder has the space of the host's path (volume) that holds it.
                        for (Path holder : gr.getMultipleByAttribute(Path.class, null, "host", localHost)) {
                            if (path.toLowerCase().startsWith(holder.getName().toLowerCase() + "\\")) {
                                created.setCapacity(holder.getCapacity()).setFreeSpace(holder.getFreeSpace());
                            }
                        }
                        return (T) gr.save(created);
                    }
                });
            }

            return new CreatePathResponse(storedPath);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Discovers the VM at once. When another worker holds it, waits for the row that worker
     * commits, until the request's stop listener stops the wait. A replica is flagged as such.
     */
    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        VmDiscoveryRequest discoveryRequest = new VmDiscoveryRequest(request.getDiscoveryItem(), request.getHost(),
                request.getComputerSystem(), DatetimeUtils.getCurrentDatetime());

        VirtualMachine vm = virtualMachineService.discover(discoveryRequest);
        if (vm == null) {
            vm = virtualMachineService.awaitCommittedVm(discoveryRequest, request.getStopListener());
        }
        if (vm != null && request.isReplica()) {
            vm = virtualMachineService.updateIsReplicaFlag(vm);
        }

        return new AccountVirtualMachineResponse(vm);
    }

    /**
     * Adds a FULL savepoint for each uuid that the VM does not hold yet, created at the given time.
     */
    public void accountSavepoints(final AccountSavepointsRequest request) throws HypervDiscoveryServiceException {
        if (request.getSavepointUuids() == null || request.getSavepointUuids().length == 0) {
            return;
        }
        try {
            gr.write(() -> {
                VirtualMachine vm = gr.reattach(request.getVm());
                if (vm.getSavepoints() == null) {
                    vm.setSavepoints(new ArrayList<>());
                }
                List<String> known = new ArrayList<>();
                for (Savepoint savepoint : vm.getSavepoints()) {
                    known.add(savepoint.getUuid());
                }
                DateTime created = request.getCreated() != null ? request.getCreated() : DatetimeUtils.getCurrentDatetime();
                for (String uuid : request.getSavepointUuids()) {
                    if (known.contains(uuid)) {
                        continue;
                    }
                    vm.getSavepoints().add(new Savepoint()
                            .setUuid(uuid)
                            .setType(Savepoint.TYPE.FULL)
                            .setName(vm.getName())
                            .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                            .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                            .setCreated(created));
                    known.add(uuid);
                }
                gr.save(vm);
            });
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the VM from the inventory at once; FULL first deletes it and its disk files on its
     * host.
     */
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        if (request.getDestroyType() == DestroyVirtualMachineRequest.DESTROY_TYPE.FULL) {
            virtualMachineService.destroyVm(request.getVirtualMachine());
        }
        try {
            // A VM that another removal took out of the inventory already (a failover job that goes with its targets takes its
            // replication job's replicas) is not removed again.
            gr.write(() -> {
                if (gr.exists(VirtualMachine.class, request.getVirtualMachine().getId())) {
                    virtualMachineService.remove(gr.reattach(request.getVirtualMachine()), true);
                }
            });
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
