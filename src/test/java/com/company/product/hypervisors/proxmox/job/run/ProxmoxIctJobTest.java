package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;

/**
 * The infrastructure change tracking of Proxmox jobs, begun behind the licence check (the facade that saves a job is licensed): a
 * backup job of the Proxmox host of {@link ProxmoxBackup} that holds one of its two VMs, its disks unmapped, gets
 * the other VM and the mappings of the first VM's disks from the changes tracked after a refresh of the server (the emulated discovery
 * of the tests does not start them, so the test starts them as the refresh does).
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxIctJobTest {

    @Test
    void theChangesTrackedAfterARefreshAddTheHostsOtherVmAndTheFirstVmsDisksToABackupJobOfTheHost() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        List<String> vmVids = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        int[] applied = new int[1];
        context.getBean(RunAsService.class).runAs(() -> {
            String[] hostVid = new String[1];
            gr.read(() -> {
                List<VirtualMachine> vms = new ArrayList<>();
                for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                    if (vm.getName().startsWith("emu-vm-") && backup.discoveryItem.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                        vms.add(vm);
                    }
                }
                vms.sort(Comparator.comparing(VirtualMachine::getName));
                for (VirtualMachine vm : vms) {
                    vmVids.add(InventoryTypeService.toVid(vm));
                    expected.add(InventoryTypeService.toVid(vm) + ":" + vm.getVirtualDisks().size());
                }
                hostVid[0] = InventoryTypeService.toVid(vms.get(0).getHost());
            });
            String repoVid = "BACKUP_REPOSITORY-" + backup.repoId;
            JobDto dto = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.PROXMOX).setName("Proxmox ICT " + System.currentTimeMillis())
                .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                .setContainers(new JobContainerDto[] {new JobContainerDto().setSourceVid(hostVid[0]).setTargetVid(new String[] {repoVid}).setPosition(0)})
                .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(vmVids.get(0)).setTargetStorageVid(repoVid).setParentContainerSourceVid(hostVid[0])
                    .setPosition(1)});
            Long jobId = jobService.saveJob(new SaveJobRequest().setDto(dto)).getJobId();
            try {
                applied[0] = context.getBean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.PROXMOX)).getAppliedModificationCount();
                gr.read(() -> {
                    for (JobObject jo : gr.get(Job.class, jobId).getObjects()) {
                        if (vmVids.contains(jo.getSourceVid())) {
                            seen.add(jo.getSourceVid() + ":" + jo.getComponentMappings().size());
                        }
                    }
                });
            } finally {
                jobService.remove(gr.get(Job.class, jobId), false);
            }
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(2, vmVids.size());
        assertTrue(applied[0] > 0);
        assertTrue(!expected.contains(vmVids.get(0) + ":0"), expected.toString());
        expected.sort(null);
        seen.sort(null);
        assertEquals(expected, seen);
    }
}
