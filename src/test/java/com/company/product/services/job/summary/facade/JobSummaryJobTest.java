package com.company.product.services.job.summary.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

/**
 * The summary of a backup job and its run report, as the browser and the job's report ask for them, for a VMware and a Hyper-V
 * backup of two VMs (begun behind the licence check: the job service saves and runs them, the summary service and the report
 * operation below the facades answer): each names the job's VMs.
 */
class JobSummaryJobTest {

    @Test
    void summarisesAndReportsVmwareAndHypervBackups() throws Exception {
        List<Long> vcenters = EmulatedVcenter.discoveryItemIds();
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        HypervisorDiscoveryService discovery = context.getBean(HypervisorDiscoveryService.class);
        String repoId = RunningProduct.createLocalRepository(session, "Job summary", "/tmp/summary-" + System.currentTimeMillis());
        List<HypervDiscoveryItem> hosts = new ArrayList<>();
        List<Long> jobIds = new ArrayList<>();
        try {
            BackupJobRun.runAs(() -> {
                hosts.add(gr.save(new HypervDiscoveryItem().setType(HypervDiscoveryItem.TYPE.HOST).setName("Summary Hyper-V").setPort(5986)
                    .setHost("summary-" + System.currentTimeMillis() + ".emulated").setUsername("admin").setPassword("secret")
                    .setStateInfo(StateInfo.createAfterInitialCreationState()).setAdded(DatetimeUtils.getCurrentDatetime())
                    .setPreventModification(false).setConfirmed(true)));
                discovery.refresh((RefreshRequest) new RefreshRequest().setDiscoveryItem(hosts.get(0)).setAsync(false));
            });
            // the vids of each hypervisor's VMs, with their names
            List<Map<String, String>> vms = List.of(new TreeMap<>(), new TreeMap<>());
            BackupJobRun.runAs(() -> gr.read(() -> {
                gr.getAll(com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine.class).stream()
                    .filter(vm -> vcenters.get(0).equals(vm.getDiscoveryItem().getId())).forEach(vm -> vms.get(0).put(InventoryTypeService.toVid(vm), vm.getName()));
                gr.getAll(com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine.class).stream()
                    .filter(vm -> hosts.get(0).getId().equals(vm.getHost().getDiscoveryItem().getId())).forEach(vm -> vms.get(1).put(InventoryTypeService.toVid(vm), vm.getName()));
            }));
            for (ApiConstants.HvType hvType : List.of(ApiConstants.HvType.VMWARE, ApiConstants.HvType.HYPERV)) {
                jobIds.add(BackupJobRun.saveAndRun(hvType, "Summary " + hvType + " " + System.currentTimeMillis(), repoId,
                    new ArrayList<>(vms.get(jobIds.size()).keySet())));
                assertEquals(List.of("SUCCEEDED", "SUCCEEDED"), BackupJobRun.outcome(jobIds.getLast()).subList(0, 2));
                List<String> names = new ArrayList<>();
                List<Job> job = new ArrayList<>();
                BackupJobRun.runAs(() -> {
                    job.add(gr.get(Job.class, jobIds.getLast()));
                    for (JobObjectInfoDto object : context.getBean(JobSummaryService.class).getJobInfo(job.get(0), DateTimeZone.UTC, null, null, null)
                        .get(0).getObjects()) {
                        names.add(object.getSourceName());
                    }
                });
                assertEquals(vms.get(jobIds.size() - 1).values().stream().sorted().toList(), names.stream().sorted().toList());
                String[] report = {JobRunReport.text(jobIds.getLast(), ReportingConstants.OUTPUT_TYPE.CSV)};
                assertTrue(report[0].contains(names.get(0)) && report[0].contains(names.get(1)), report[0]);
            }
        } finally {
            for (Long id : jobIds) {
                BackupJobRun.remove(id);
            }
            BackupJobRun.runAs(() -> {
                if (!hosts.isEmpty()) {
                    discovery.remove(new RemoveDiscoveryItemRequest().setDiscoveryItem(gr.get(HypervDiscoveryItem.class, hosts.get(0).getId())));
                    // the transporter that the emulated discovery deployed on the host goes too, so no other test selects it
                    for (TransporterHost transporter : gr.getAll(TransporterHost.class)) {
                        if (transporter.getName().equals("emu-hyperv-node-" + hosts.get(0).getId())) {
                            context.getBean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(transporter)
                                .setDestroyDeployIsPending(false));
                        }
                    }
                }
            });
            RunningProduct.call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }
}
