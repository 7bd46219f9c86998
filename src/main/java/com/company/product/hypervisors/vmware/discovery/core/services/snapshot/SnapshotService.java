package com.company.product.hypervisors.vmware.discovery.core.services.snapshot;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.call.DiscoverSnapshotRequest;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExSnapshotLayout;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Works with the snapshots of VMware VMs. The recovery points of a replica VM are its snapshots:
 * each snapshot that holds a savepoint carries the savepoint's uuid in its name or description.
 */
@Service("VmwareSnapshotService")
public class SnapshotService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Drops the VM's savepoints whose snapshot is no longer in the snapshot tree reported.
     */
    @Transactional
    public void update(VirtualMachine vm, VirtualMachineSnapshotInfo snapshotInfo) throws VirtualMachineServiceException {
        discoverSnapshots(vm, snapshotInfo);
    }

    /**
     * Drops the VM's savepoints whose snapshot is no longer in the snapshot tree reported; the
     * caller holds the VM's lock.
     */
    @Transactional
    public void discoverSnapshots(VirtualMachine vm, VirtualMachineSnapshotInfo snapshotInfo) throws VirtualMachineServiceException {
        try {
            VirtualMachine local = gr.reattach(vm);
            if (local == null || local.getSavepoints() == null || local.getSavepoints().isEmpty()) {
                return;
            }
            List<VirtualMachineSnapshotTree> snapshots = flatten(snapshotInfo);
            List<Savepoint> gone = new ArrayList<>();
            for (Savepoint savepoint : local.getSavepoints()) {
                if (find(snapshots, savepoint.getUuid()) == null) {
                    gone.add(savepoint);
                }
            }
            if (!gone.isEmpty()) {
                for (Savepoint savepoint : gone) {
                    alerter.l7info("vmware.services.vm.snapshot.savepoint.gone", savepoint.getUuid(), local.getName());
                }
                local.getSavepoints().removeAll(gone);
                gr.save(local);
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The savepoints, by uuid, that snapshots of the VM hold; a uuid that no snapshot holds is left
     * out. The savepoints are new and not stored.
     */
    public Map<String, Savepoint> discover(DiscoverSnapshotRequest request) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(request.getDatacenter()).getDiscoveryItem();
                }
            });
            si = VmwareUtils.createServiceInstance(gr, di);
            List<VirtualMachineSnapshotTree> snapshots = flatten(VmwareUtils.createVm(request.getMorId(), si).getSnapshot());
            Map<String, Savepoint> result = new HashMap<>();
            for (String uuid : request.getSavepointUuids()) {
                VirtualMachineSnapshotTree snapshot = find(snapshots, uuid);
                if (snapshot == null) {
                    continue;
                }
                DateTime created = request.getSavepointAddDate() != null ? request.getSavepointAddDate()
                        : snapshot.getCreateTime() != null
                        ? new DateTime(snapshot.getCreateTime().toGregorianCalendar().getTimeInMillis())
                        : DatetimeUtils.getCurrentDatetime();
                result.put(uuid, new Savepoint()
                        .setUuid(uuid)
                        .setName(snapshot.getName())
                        .setDescription(snapshot.getDescription())
                        .setCreated(created)
                        .setType(Savepoint.TYPE.UNKNOWN));
            }
            return result;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * The keys (in the VM's file layout) of the disk files that the VM's snapshots refer to.
     */
    public Set<Integer> getReferencedDiskFileKeys(com.vmware.vim25.mo.VirtualMachine vm) {
        Set<Integer> keys = new HashSet<>();
        VirtualMachineFileLayoutEx layout = vm.getLayoutEx();
        if (layout == null || layout.getSnapshot() == null) {
            return keys;
        }
        for (VirtualMachineFileLayoutExSnapshotLayout snapshot : layout.getSnapshot()) {
            if (snapshot.getDisk() == null) {
                continue;
            }
            for (VirtualMachineFileLayoutExDiskLayout disk : snapshot.getDisk()) {
                if (disk.getChain() == null) {
                    continue;
                }
                for (VirtualMachineFileLayoutExDiskUnit unit : disk.getChain()) {
                    if (unit.getFileKey() != null) {
                        for (int key : unit.getFileKey()) {
                            keys.add(key);
                        }
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Takes a snapshot of the VM, without memory and without quiescing.
     *
     * @return whether the snapshot was taken
     */
    public boolean create(CreateSnapshotRequest request) throws VirtualMachineServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(request.getHostInfo())) {
            com.vmware.vim25.mo.VirtualMachine vm = VmwareUtils.createVm(request.getVmMorId(), si);
            Task task = vm.createSnapshot_Task(request.getSnapshotName(), request.getSnapshotDescription(), false, false);
            String result = task.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                alerter.l7warn("vmware.services.vm.snapshot.create.failed", request.getSnapshotName(),
                        VmwareUtils.getTaskFailureReason(task));
                return false;
            }
            return true;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Removes the VM's snapshots of the name; its children stay.
     *
     * @param hostInfo how to reach the VM's host; null to take it from the VM's discovery item
     */
    public void remove(VirtualMachine vm, String snapshotName, VmwareHostInfo hostInfo) throws VirtualMachineServiceException {
        try {
            VmwareHostInfo connection = hostInfo != null ? hostInfo : VmwareUtils.toVmInfo(gr, vm).getHostInfo();
            String morId = vm.getMorId();
            try (ServiceInstance si = VmwareUtils.createServiceInstance(connection)) {
                com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(morId, si);
                for (VirtualMachineSnapshotTree snapshot : flatten(rawVm.getSnapshot())) {
                    if (!snapshotName.equals(snapshot.getName())) {
                        continue;
                    }
                    Task task = new VirtualMachineSnapshot(si.getServerConnection(), snapshot.getSnapshot()).removeSnapshot_Task(false);
                    if (!"success".equalsIgnoreCase(task.waitForTask())) {
                        throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.snapshot.remove.failed",
                                snapshotName, VmwareUtils.getTaskFailureReason(task)));
                    }
                }
            }
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Reverts the VM to its snapshot of the name.
     */
    public void revert(RevertFromSnapshotRequest request) throws VirtualMachineServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(request.getHostInfo())) {
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(request.getVmMorId(), si);
            ManagedObjectReference snapshotMor = null;
            for (VirtualMachineSnapshotTree snapshot : flatten(rawVm.getSnapshot())) {
                if (request.getSnapshotName().equals(snapshot.getName())) {
                    snapshotMor = snapshot.getSnapshot();
                }
            }
            if (snapshotMor == null) {
                throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.snapshot.not.found", request.getSnapshotName()));
            }
            Task task = new VirtualMachineSnapshot(si.getServerConnection(), snapshotMor).revertToSnapshot_Task(null);
            if (!"success".equalsIgnoreCase(task.waitForTask())) {
                throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.snapshot.revert.failed",
                        request.getSnapshotName(), VmwareUtils.getTaskFailureReason(task)));
            }
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Every snapshot of the tree, parents before their children.
     */
    private static List<VirtualMachineSnapshotTree> flatten(VirtualMachineSnapshotInfo info) {
        List<VirtualMachineSnapshotTree> result = new ArrayList<>();
        if (info != null && info.getRootSnapshotList() != null) {
            for (VirtualMachineSnapshotTree root : info.getRootSnapshotList()) {
                flatten(root, result);
            }
        }
        return result;
    }

    private static void flatten(VirtualMachineSnapshotTree node, List<VirtualMachineSnapshotTree> result) {
        result.add(node);
        if (node.getChildSnapshotList() != null) {
            for (VirtualMachineSnapshotTree child : node.getChildSnapshotList()) {
                flatten(child, result);
            }
        }
    }

    private static VirtualMachineSnapshotTree find(List<VirtualMachineSnapshotTree> snapshots, String savepointUuid) {
        if (savepointUuid == null) {
            return null;
        }
        for (VirtualMachineSnapshotTree snapshot : snapshots) {
            if ((snapshot.getName() != null && snapshot.getName().contains(savepointUuid))
                    || (snapshot.getDescription() != null && snapshot.getDescription().contains(savepointUuid))) {
                return snapshot;
            }
        }
        return null;
    }
}
