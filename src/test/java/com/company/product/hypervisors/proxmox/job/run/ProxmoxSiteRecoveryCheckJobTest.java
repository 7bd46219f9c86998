package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.util.logging.Alerter;

/**
 * The checks that open a failover item of a site recovery action stop it: on a VM that is not a replica, and on a VM that an
 * earlier failover left failed over; the same VM passes once it is back in the normal state. The step that ends a failover by storing
 * the original info in the replica fails on a replica that is gone.
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxSiteRecoveryCheckJobTest {

    @Test
    void failoverChecksStopANonReplicaAndAVmAlreadyFailedOver() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<String> seen = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            Job job = gr.get(Job.class, backup.jobId);
            List<String> vids = new ArrayList<>();
            gr.read(() -> vids.add(gr.get(Job.class, backup.jobId).getObjects().get(0).getSourceVid()));
            String vmVid = vids.get(0);
            JobRunContext jobRunContext = new JobRunContext(job, new JobExecution().setUseLastRunSavepointRetentionSetting(false), DateTime.now(), null,
                false, null, BasicAccountInfo.createMasterSystem(), BasicAccountInfo.createMasterSystem(), context.getBean("AlerterJobs", Alerter.class));
            RunSiteRecoveryActionItemRequest request = new RunSiteRecoveryActionItemRequest().setJobRunContext(jobRunContext)
                .setSiteRecoveryActionWithDetails(new SiteRecoveryAction().setHvType(HvType.PROXMOX))
                .setSiteRecoveryObject(new JobObject().setSourceVid(vmVid).setTargetVid(vmVid));
            seen.add(run(context, "SiteRecoveryFailoverCheckReplica", request));
            setFailedOver(gr, vmVid, VirtualMachine.REPLICATION_STATE.FAILOVER);
            try {
                seen.add(run(context, "SiteRecoveryFailoverCheckStatus", request));
            } finally {
                setFailedOver(gr, vmVid, VirtualMachine.REPLICATION_STATE.NORMAL);
            }
            seen.add(run(context, "SiteRecoveryFailoverCheckStatus", request));
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of("FAILED false", "FAILED false", "OK false"), seen);
    }

    /**
     * The original info of a failover item whose replica is no longer in the inventory cannot be stored: the item fails.
     */
    @Test
    void settingTheOriginalInfoOnAMissingReplicaFails() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<JobObject> objects = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            gr.read(() -> objects.add(gr.get(Job.class, backup.jobId).getObjects().get(0)));
            String vmVid = objects.get(0).getSourceVid();
            seen.add(run(context, "SiteRecoveryProxmoxVmSetOriginalInfo", new RunSiteRecoveryActionItemRequest()
                .setActionItemContext(new RunSiteRecoveryActionItemContext(null, objects.get(0), null, false, 0, null))
                .setSiteRecoveryObject(new JobObject().setSourceVid(vmVid.substring(0, vmVid.lastIndexOf('-') + 1) + Long.MAX_VALUE))));
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of("FAILED false"), seen);
    }

    private static String run(ApplicationContext context, String beanName, RunSiteRecoveryActionItemRequest request) {
        var response = ((SupportsMainSiteRecoveryActionItemRun) context.getBean(beanName)).run(request);
        return response.getResult() + " " + response.isCanRetry();
    }

    private static void setFailedOver(GenericResolver gr, String vmVid, VirtualMachine.REPLICATION_STATE state) throws Exception {
        gr.write(() -> {
            VirtualMachine vm = InventoryUtils.getExisting(gr, vmVid);
            vm.setReplicationState(state);
            gr.save(vm);
        });
    }
}
