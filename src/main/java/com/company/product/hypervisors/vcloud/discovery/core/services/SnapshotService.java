package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Removes the vCenter snapshots that savepoints of vCloud VMs stand for. A savepoint's snapshot is
 * the one named by its internal savepoint identifier.
 */
@Service("VcloudSnapshotService")
public class SnapshotService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Removes the snapshots of the candidates from the VM, one at a time, and gives the uuids of
     * the savepoints whose snapshot is gone: removed now, or no longer on the VM. A snapshot that
     * fails to go is logged and its savepoint left out. Outside production mode every candidate
     * counts as removed.
     */
    public List<String> remove(final VirtualMachine vm, List<Savepoint> candidates) throws Exception {
        List<String> removed = new ArrayList<>(candidates.size());
        if (!VersionService.isProductionMode()) {
            for (Savepoint candidate : candidates) {
                removed.add(candidate.getUuid());
            }
            return removed;
        }

        final Object[] info = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine local = gr.reattach(vm);
                return (T) new Object[] {VcloudUtils.createHostInfo(local.getVirtualCenter()), local.getMorId()};
            }
        });

        try (ServiceInstance si = VcloudUtils.createServiceInstance((VcloudHypervisorHostInfo) info[0])) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm((String) info[1], si);
            Map<String, VirtualMachineSnapshotTree> snapshotsByName = new HashMap<>();
            VirtualMachineSnapshotInfo snapshotInfo = vmwareVm == null ? null : vmwareVm.getSnapshot();
            if (snapshotInfo != null) {
                collect(snapshotInfo.getRootSnapshotList(), snapshotsByName);
            }

            for (Savepoint candidate : candidates) {
                VirtualMachineSnapshotTree snapshot = snapshotsByName.get(candidate.getInternalSavepointIdentifier());
                if (snapshot == null) {
                    removed.add(candidate.getUuid());
                    continue;
                }
                try {
                    String state = new VirtualMachineSnapshot(si.getServerConnection(), snapshot.getSnapshot())
                            .removeSnapshot_Task(false).waitForTask();
                    if (TaskInfoState.SUCCESS.value().equals(state)) {
                        removed.add(candidate.getUuid());
                    } else {
                        alerter.error("Snapshot {} of VM {} could not be removed", snapshot.getName(), vm.getId());
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        return removed;
    }

    private static void collect(VirtualMachineSnapshotTree[] trees, Map<String, VirtualMachineSnapshotTree> snapshotsByName) {
        if (trees == null) {
            return;
        }
        for (VirtualMachineSnapshotTree tree : trees) {
            snapshotsByName.put(tree.getName(), tree);
            collect(tree.getChildSnapshotList(), snapshotsByName);
        }
    }
}
