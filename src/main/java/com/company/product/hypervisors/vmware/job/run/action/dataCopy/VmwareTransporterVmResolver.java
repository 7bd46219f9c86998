package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the VM of the inventory that a transporter runs as, so that the VMware plugin can attach
 * disks to it (hot add): the VM the product deployed it as, else the VM of the discovery item
 * with the transporter's BIOS uuid and addresses.
 */
@Service
public class VmwareTransporterVmResolver {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * The transporter's VM, its discovery item and how to connect to that item's host. A
     * transporter that runs as no known VM gives a response without a VM, for the discovery item
     * given.
     */
    public ResolveTransporterVmResponse resolveTransporterVm(VmwareDiscoveryItem di, TransporterHost transporterHost) throws Exception {
        VirtualMachine vm = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                TransporterHost th = gr.reattach(transporterHost);
                VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getVm() != null) {
                    return (T) deploymentInfo.getVm();
                }
                String biosUuid = th.getRuntimeInfo() == null ? null : VmwareUtils.getPrettyBiosUuid(th.getRuntimeInfo().getBiosRawUuid());
                return biosUuid == null ? null : (T) virtualMachineService.getByBiosUuid(gr.reattach(di), biosUuid, th.getIpAddresses());
            }
        });
        VmwareDiscoveryItem vmDi = vm == null ? di : VmwareUtils.getDiscoveryItem(gr, vm);
        return new ResolveTransporterVmResponse(vm, vmDi, VmwareUtils.toHostInfo(gr, vmDi));
    }
}
