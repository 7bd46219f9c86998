package com.company.product.hypervisors.proxmox.discovery.core.services.snapshot;

import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the savepoints of Proxmox replica VMs in step with the VM snapshots on the node. A
 * savepoint's uuid is the name of the snapshot that holds it.
 */
@Service("ProxmoxSnapshotService")
public class SnapshotService {

    private static final int TASK_CHECK_MAX_ATTEMPTS = 600;

    private static final long TASK_CHECK_INTERVAL_MS = 3000L;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Drops the savepoints whose snapshot no longer exists on the node. A VM without savepoints is
     * not queried.
     */
    public void discoverSnapshots(ProxmoxService proxmoxService, VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            // The node and VM id are read first so that no transaction is held during the API call.
            final String[] nodeAndVmId = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final VirtualMachine localVm = gr.reattach(vm);
                    if (localVm.getSavepoints() == null || localVm.getSavepoints().isEmpty()) {
                        return null;
                    }
                    return (T) new String[]{localVm.getHost().getApiHostId(), localVm.getVmId().toString()};
                }
            });
            if (nodeAndVmId == null) {
                return;
            }
            final Set<String> snapshotNames = new HashSet<>(proxmoxService.getVmSnapshotNames(nodeAndVmId[0], nodeAndVmId[1]));
            gr.write(() -> {
                final VirtualMachine localVm = gr.reattach(vm);
                final List<Savepoint> missing = new ArrayList<>();
                for (Savepoint savepoint : localVm.getSavepoints()) {
                    if (!snapshotNames.contains(savepoint.getUuid())) {
                        missing.add(savepoint);
                    }
                }
                if (!missing.isEmpty()) {
                    for (Savepoint savepoint : missing) {
                        alerter.l7info(Options.prefixedBy(localVm), "proxmox.services.discovery.snapshot.not.found",
                                localVm.getName(), savepoint.getUuid());
                    }
                    localVm.getSavepoints().removeAll(missing);
                    gr.save(localVm);
                }
            });
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Adds a FULL savepoint for each snapshot uuid the VM does not hold yet, created at the time of
     * the request (or now when it has none).
     */
    public void accountSavepoints(AccountSavepointsRequest request) throws ProxmoxDiscoveryServiceException {
        if (request.getSavepointUuids() == null || request.getSavepointUuids().length == 0) {
            return;
        }
        try {
            gr.write(() -> {
                final VirtualMachine vm = gr.reattach(request.getVm());
                if (vm.getSavepoints() == null) {
                    vm.setSavepoints(new ArrayList<>());
                }
                final Set<String> known = new HashSet<>();
                for (Savepoint savepoint : vm.getSavepoints()) {
                    known.add(savepoint.getUuid());
                }
                final DateTime created = request.getCreationTime() != null ? request.getCreationTime() : DatetimeUtils.getCurrentDatetime();
                for (String uuid : request.getSavepointUuids()) {
                    if (!known.add(uuid)) {
                        continue;
                    }
                    vm.getSavepoints().add(new Savepoint()
                            .setUuid(uuid)
                            .setType(Savepoint.TYPE.FULL)
                            .setName(vm.getName())
                            .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                            .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                            .setCreated(created));
                }
                vm.setIsReplica(true);
                gr.save(vm);
            });
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Deletes the snapshots of the candidate savepoints on the node and drops the savepoints from
     * the VM. A snapshot that is already gone still counts as removed. With deleteUnusedDisks, the
     * disks the removal left unreferenced are deleted as well. Returns the uuids removed.
     */
    public List<String> remove(VirtualMachine vm, List<Savepoint> candidates, boolean deleteUnusedDisks) throws ProxmoxDiscoveryServiceException {
        final List<String> removed = new ArrayList<>();
        try {
            final VirtualMachine localVm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final VirtualMachine reattached = gr.reattach(vm);
                    gr.reattach(reattached.getHost());
                    return (T) reattached;
                }
            });
            final ProxmoxHost host = localVm.getHost();
            final String node = host.getApiHostId();
            final String vmId = localVm.getVmId().toString();
            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
                final Set<String> existing = new HashSet<>(service.getVmSnapshotNames(node, vmId));
                for (Savepoint candidate : candidates) {
                    final String uuid = candidate.getUuid();
                    if (existing.contains(uuid)) {
                        alerter.l7info("proxmox.services.vm.snapshot.remove.start", localVm.getName(), uuid);
                        final TaskResponse response = service.deleteVmSnapshot(node, vmId, uuid, false);
                        if (!response.isSuccess()) {
                            alerter.l7warn("proxmox.services.vm.snapshot.remove.failed", localVm.getName(), uuid, response.getReason());
                            continue;
                        }
                        if (response.getUpId() != null && !waitForTaskSuccess(service, node, response.getUpId())) {
                            alerter.l7warn("proxmox.services.vm.snapshot.remove.failed", localVm.getName(), uuid, response.getUpId());
                            continue;
                        }
                        alerter.l7info("proxmox.services.vm.snapshot.remove.finish", localVm.getName(), uuid);
                    }
                    removed.add(uuid);
                }
                if (deleteUnusedDisks && !removed.isEmpty()) {
                    service.deleteUnusedVmDisks(node, vmId);
                }
            }
            gr.write(() -> {
                final VirtualMachine writeVm = gr.reattach(vm);
                if (writeVm.getSavepoints() != null) {
                    writeVm.getSavepoints().removeIf(sp -> removed.contains(sp.getUuid()));
                    gr.save(writeVm);
                }
            });
            return removed;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(
                    Lang.get("proxmox.services.vm.snapshot.remove.failed", vm.getName(), removed, Utils.getDescription(t)), t);
        }
    }

    /**
     * Polls the node task every 3 seconds for at most 30 minutes. An OK or warning end state is a
     * success; a task still running when polling stops is not.
     */
    private static boolean waitForTaskSuccess(ProxmoxService service, String node, String taskId) throws Exception {
        for (int i = 0; i < TASK_CHECK_MAX_ATTEMPTS; i++) {
            final TaskStatus status = service.getTaskStatus(node, taskId);
            if (!status.isRunning()) {
                return status.isOk() || status.isWarning();
            }
            Thread.sleep(TASK_CHECK_INTERVAL_MS);
        }
        return false;
    }
}
