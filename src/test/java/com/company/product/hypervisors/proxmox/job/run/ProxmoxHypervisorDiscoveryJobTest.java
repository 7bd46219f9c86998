package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider.POWER_STATE;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.ManageTargetVmPowerState;

/**
 * A VM of an emulated Proxmox server powered off and on by the power action of the replica failover and failback jobs, through the
 * hypervisor discovery service, and its node found as the clean-up of its jobs does; then the server is removed through that service with its transporter. Begun behind the licence check:
 * the service below the facade adds the server. A server that a job backs up is not removed.
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxHypervisorDiscoveryJobTest {

    @Test
    void powersAVmOffAndOnThenRemovesTheServer() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        ProxmoxDiscoveryService discovery = context.getBean(ProxmoxDiscoveryService.class);
        HypervisorDiscoveryService hypervisorDiscovery = context.getBean(HypervisorDiscoveryService.class);
        ManageTargetVmPowerState power = context.getBean(ManageTargetVmPowerState.class);
        List<Object> seen = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            ProxmoxDiscoveryItem di = discovery.create(new CreateProxmoxDiscoveryItemRequest().setName("Emulated PVE power").setType(ProxmoxDiscoveryItem.TYPE.HOST)
                .setHost("pve-power.emulated").setUsername("root@pam").setPassword("secret").setPort(8006).setSshPort(22));
            try {
                discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                vids.add(gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) gr.getAll(VirtualMachine.class).stream().filter(vm -> "emu-vm-100".equals(vm.getName())
                            && di.getId().equals(vm.getHost().getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElseThrow();
                    }
                }));
                // the node of the VM, which removing a job or object and the failover clean-up hand to the plugin
                seen.add(context.getBean(IntegrationLocatorService.class).get(HypervisorDiscoveryIntegration.class, CommonConstants.HvType.PROXMOX)
                    .getHostInfoByVid(vids.get(0)).getPort());
                for (boolean powerOn : new boolean[] {false, false, true}) {
                    seen.add(power.changePowerState(vids.get(0), powerOn));
                    seen.add(((VirtualMachine) InventoryUtils.getExisting(gr, vids.get(0))).getPowerState());
                }
            } finally {
                hypervisorDiscovery.remove(new RemoveDiscoveryItemRequest().setDiscoveryItem(di).setRemoveTransporter(true));
            }
            seen.add(gr.get(ProxmoxDiscoveryItem.class, di.getId()));
            seen.add(InventoryUtils.get(gr, vids.get(0)));
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(Arrays.asList(8006, true, POWER_STATE.OFF, false, POWER_STATE.OFF, true, POWER_STATE.ON, null, null), seen);
    }

    @Test
    void theServerOfABackupJobCannotBeRemoved() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        List<OperationCheckResponse> checks = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> checks.add(context.getBean(HypervisorDiscoveryService.class).canRemove(backup.discoveryItem)),
            BasicAccountInfo.createMasterSystem());
        assertEquals(Arrays.asList(false, List.of(backup.jobId)), Arrays.asList(checks.get(0).isCanProceed(),
            checks.get(0).getBlockingItems().stream().map(item -> ((Job) item).getId()).toList()));
    }
}
