package com.company.product.hypervisors.vcloud.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.utils.DatetimeUtils;

/**
 * vCloud backup job runs, begun behind the licence check (the facades that save and run a job are licensed): a new vCloud director
 * is refreshed through the hypervisor discovery service, which outside production mode fills it by the emulated discovery with a
 * vApp of two VMs. A backup job of both VMs, or of the vApp (whose VMs it takes as child job objects), into a repository of the
 * emulated transporter then runs, and each VM has a recovery point in the repository; while the job of the VMs exists, a second
 * repository is removed. The test removes the director with its inventory through the hypervisor discovery service.
 */
class VcloudBackupRunJobTest {

    @Test
    void backsUpTwoVmsOfAnEmulatedVappIntoARepository() throws Exception {
        backUp(false);
    }

    @Test
    void backsUpTheVmsOfAnEmulatedVappAsItsChildJobObjects() throws Exception {
        backUp(true);
    }

    private static void backUp(boolean vappAsItem) throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated vCloud " + run, "/tmp/vcloud-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        HypervisorDiscoveryService discovery = context.getBean(HypervisorDiscoveryService.class);
        List<VcloudDiscoveryItem> made = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> items = new ArrayList<>();
        List<Object> left = new ArrayList<>();
        long jobId = -1;
        try {
            BackupJobRun.runAs(() -> {
                VcloudDiscoveryItem di = gr.save(new VcloudDiscoveryItem().setHost("vcd-" + run + ".emulated").setPort(443).setUsername("admin")
                    .setPassword("secret").setPasswordPrevious("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setName("vCloud " + run).setAdded(DatetimeUtils.getCurrentDatetime()));
                made.add(di);
                discovery.refresh((RefreshRequest) new RefreshRequest().setDiscoveryItem(di).setAsync(false));
                gr.read(() -> {
                    for (Vapp vapp : gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", gr.reattach(di))) {
                        items.add(InventoryTypeService.toVid(vapp));
                        for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp)) {
                            vids.add(InventoryTypeService.toVid(vm));
                            names.add(vm.getName());
                        }
                    }
                });
            });
            assertEquals(List.of(1, 2), List.of(items.size(), vids.size()));
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.VCLOUD, "vCloud backup " + run, repoId, vappAsItem ? items : vids);
            List<String> outcome = BackupJobRun.outcome(jobId);
            long id = jobId;
            BackupJobRun.runAs(() -> gr.read(() -> {
                for (ChildJobObject child : gr.get(Job.class, id).getChildJobObjects()) {
                    BackupObject bo = InventoryUtils.get(gr, child.getTargetVid());
                    outcome.add(bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size());
                }
            }));
            // a vApp's step copies no data of its own: its VMs are backed up as its child job objects
            assertEquals(vappAsItem ? Arrays.asList("SUCCEEDED", "SUCCEEDED", "SUCCEEDED", null, repoId + ":1", repoId + ":1")
                : List.of("SUCCEEDED", "SUCCEEDED", repoId + ":1", repoId + ":1"), outcome);
            if (vappAsItem) {
                // its run reports name the vApp's VMs, which it backed up as its child job objects
                for (ReportingConstants.OUTPUT_TYPE type : List.of(ReportingConstants.OUTPUT_TYPE.CSV, ReportingConstants.OUTPUT_TYPE.PDF)) {
                    String report = JobRunReport.text(id, type);
                    assertTrue(names.stream().allMatch(report::contains), report);
                }
            }
            if (!vappAsItem) {
                // the removal looks for jobs that depend on the repository through the ancestors of each job's items
                String spare = "Spare vCloud " + run;
                call(session, "BackupManagement", "remove", "[" + RunningProduct.createLocalRepository(session, spare, "/tmp/vcloud-spare-" + run) + ",true]");
                for (int i = 0; i < 60 && call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains(spare); i++) {
                    Thread.sleep(1000);
                }
                assertFalse(call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains(spare), "the second repository is removed");
            }
        } finally {
            if (jobId >= 0) {
                BackupJobRun.remove(jobId);
            }
            BackupJobRun.runAs(() -> {
                for (VcloudDiscoveryItem di : made) {
                    discovery.remove(new RemoveDiscoveryItemRequest().setDiscoveryItem(gr.get(VcloudDiscoveryItem.class, di.getId())));
                    left.add(gr.get(VcloudDiscoveryItem.class, di.getId()));
                    vids.forEach(vid -> left.add(InventoryUtils.get(gr, vid)));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(Arrays.asList(null, null, null), left);
    }
}
