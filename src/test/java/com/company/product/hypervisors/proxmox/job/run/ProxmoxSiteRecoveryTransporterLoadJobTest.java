package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter load of a Proxmox failback that powers off source VMs, on the objects of {@link ProxmoxBackup}'s job: a load request
 * is registered for each object, and the transporter that runs in a VM the failback powers off is kept out of the automatic selection.
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxSiteRecoveryTransporterLoadJobTest {

    @Test
    void keepsTheTransporterInAPoweredOffVmOutOfTheSelection() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        Object action = context.getBean("SiteRecoveryManageFailbackTransporterLoad");
        List<Object> seen = new ArrayList<>();
        List<SourceObject> objects = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            List<JobExecution> executions = new ArrayList<>();
            Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Job read = gr.get(Job.class, backup.jobId);
                    objects.addAll(read.getObjects());
                    executions.addAll(gr.getMultipleByAttribute(JobExecution.class, null, "job", read));
                    return (T) read;
                }
            });
            TransporterHost transporter = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.save(gr.get(TransporterHost.class, 1L).setVmVid(objects.get(0).getSourceVid()));
                }
            });
            try {
                RunSiteRecoveryActionContext actionContext = new RunSiteRecoveryActionContext(objects, null);
                RunSiteRecoveryActionRequest request = new RunSiteRecoveryActionRequest().setActionRunContext(actionContext)
                    .setJobRunContext(new JobRunContext(job, executions.get(0), DateTime.now(), null, false, null, null, null, null))
                    .setSiteRecoveryActionWithDetails(new SiteRecoveryAction().setType(SiteRecoveryAction.TYPE.PROXMOX_FAILBACK)
                        .setSiteRecoveryFailbackActionDetails(new SiteRecoveryFailbackActionDetails().setPowerSourceVmsOff(true)));
                seen.add(((SupportsMainSiteRecoveryActionRun) action).run(request).getResult());
                seen.add(actionContext.getExcludedAutomaticTransporterIds());
                seen.add(actionContext.getActionState(ManageTransporterLoadState.class).getSourceObjectToLoad().keySet());
                seen.add(((SupportsPostSiteRecoveryActionRun) action).postRun(request).getResult());
            } finally {
                gr.write(() -> gr.save(gr.get(TransporterHost.class, transporter.getId()).setVmVid(null)));
            }
        }, BasicAccountInfo.createMasterSystem());
        Set<String> objectVids = objects.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet());
        assertEquals(List.of(JobObjectRunStrategy.ACTION_RESULT.OK, Set.of(1L), objectVids, JobObjectRunStrategy.ACTION_RESULT.OK), seen);
    }
}
