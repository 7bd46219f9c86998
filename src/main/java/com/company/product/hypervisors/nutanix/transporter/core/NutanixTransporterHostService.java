package com.company.product.hypervisors.nutanix.transporter.core;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds and updates the transporters deployed as VMs on Nutanix clusters.
 */
@Service
public class NutanixTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * Transporters whose deployment cluster belongs to the given discovery item.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(NutanixDiscoveryItem di) {
        return gr.getAll(TransporterHost.class).stream()
                .filter(th -> th.getNutanixDeploymentInfo() != null && th.getNutanixDeploymentInfo().getCluster() != null)
                .filter(th -> Objects.equals(th.getNutanixDeploymentInfo().getCluster().getDiscoveryItem().getId(), di.getId()))
                .toList();
    }

    /**
     * Records the deployed VM and the login written into it on the transporter's deployment info,
     * and points the transporter at the VM's address, which a rollback does not undo.
     */
    public TransporterHost updateDeploymentInfo(TransporterHost th, VirtualMachine vm, String address, String username,
            String password) throws Exception {
        return gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                TransporterHost localTh = gr.reattach(th);
                NutanixDeploymentInfo deploymentInfo = localTh.getNutanixDeploymentInfo()
                        .setVm(gr.reattach(vm))
                        .setUsername(username)
                        .setPassword(password);
                gr.save(deploymentInfo);
                localTh.setHostNoRollback(address);
                return (T) gr.save(localTh);
            }
        });
    }
}
