package com.company.product.hypervisors.nutanix.discovery.core.services.snapshot;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import io.swagger.client.api.SnapshotsApi;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoUhuraSnapshotInfoDTOgt;
import io.swagger.client.model.GetDtoUhuraSnapshotInfoDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The recovery points of Nutanix replicas are snapshots of the replica VMs, known by the snapshot
 * uuid. A recovery point whose snapshot is gone from the cluster, for example removed by hand in
 * Prism, is dropped from the replica.
 */
@Service("NutanixSnapshotService")
public class SnapshotService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Checks the recovery points of a replica after its discovery; other VMs have none.
     */
    public void update(VirtualMachine vm, ApiClient2 apiClient) throws NutanixDiscoveryServiceException {
        if (vm == null || vm.getId() == null || !vm.isReplica()) {
            return;
        }
        discoverSnapshots(vm, apiClient);
    }

    /**
     * Drops the recovery points of the VM whose snapshots are no longer on the cluster.
     */
    public void discoverSnapshots(VirtualMachine vm, ApiClient2 apiClient) throws NutanixDiscoveryServiceException {
        try {
            GetBaseEntityCollectionltgetDtoUhuraSnapshotInfoDTOgt snapshots = new SnapshotsApi(apiClient).getSnapshots(vm.getUuid());
            Set<String> present = new HashSet<>();
            if (snapshots != null && snapshots.getEntities() != null) {
                for (GetDtoUhuraSnapshotInfoDTO snapshot : snapshots.getEntities()) {
                    if (vm.getUuid().equals(snapshot.getVmUuid()) || snapshot.getVmUuid() == null) {
                        present.add(snapshot.getUuid());
                    }
                }
            }
            gr.write(() -> {
                VirtualMachine storedVm = gr.reattach(vm);
                List<Savepoint> savepoints = storedVm.getSavepoints();
                if (savepoints == null || savepoints.isEmpty()) {
                    return;
                }
                List<Savepoint> gone = new ArrayList<>();
                for (Savepoint savepoint : savepoints) {
                    if (!present.contains(savepoint.getUuid())) {
                        gone.add(savepoint);
                    }
                }
                for (Savepoint savepoint : gone) {
                    alerter.l7info("nutanix.services.vm.snapshot.gone", savepoint.getUuid(), storedVm.getName());
                }
                // With orphan removal, the recovery points dropped from the list are deleted.
                savepoints.removeAll(gone);
                gr.save(storedVm);
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
