package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the transporters that live on the hosts of a VMware discovery item: those deployed as VMs
 * there and the real-time replication daemons of its ESXi hosts.
 */
@Service
public class VmwareTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * Transporters deployed as a VM, or running as an I/O filter daemon, on a host of the discovery
     * item.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(VmwareDiscoveryItem di) {
        return gr.getAll(TransporterHost.class).stream()
                .filter(th -> isDeployedOn(th.getVmwareDeploymentInfo(), di) || isDaemonOf(th.getVmwareIoFilterDaemonInfo(), di))
                .toList();
    }

    private static boolean isDeployedOn(VmwareDeploymentInfo info, VmwareDiscoveryItem di) {
        return info != null && info.getVm() != null && info.getVm().getHost() != null
                && Objects.equals(info.getVm().getDiscoveryItem().getId(), di.getId());
    }

    private static boolean isDaemonOf(VmwareIoFilterDaemonInfo info, VmwareDiscoveryItem di) {
        return info != null && info.getEsxHost() != null
                && Objects.equals(info.getEsxHost().getDiscoveryItem().getId(), di.getId());
    }
}
