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
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageJobTransporterLoad;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;

/**
 * The transporter step of a test failover's items, on an object of {@link ProxmoxBackup}'s job: the item list holds it, and with
 * the load that the action registered for the object it locks the object's transporter, which its post run unlocks.
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxSiteRecoveryLockJobTest {

    @Test
    void testFailoverItemLocksAndUnlocksTheTransporters() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        LockService locks = context.getBean(LockService.class);
        ManageJobTransporterLoad load = context.getBean(ManageJobTransporterLoad.class);
        List<Object> seen = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            List<SourceObject> objects = new ArrayList<>();
            Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Job read = gr.get(Job.class, backup.jobId);
                    read.getJobOptions().getNetworkMappingVidList();
                    for (SourceObject object : read.getObjects()) {
                        object.getComponentMappings().size();
                        objects.add(object);
                    }
                    return (T) read;
                }
            });
            JobObject object = (JobObject) objects.get(0);
            JobExecution execution = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.save(new JobExecution().setJob(gr.get(Job.class, backup.jobId)).setUseLastRunSavepointRetentionSetting(false)
                        .setSiteRecoveryRunType(JobExecution.SITE_RECOVERY_RUN_TYPE.TEST));
                }
            });
            try {
                JobRunContext jobRunContext = new JobRunContext(job, execution, DateTime.now(), null, false, null, null, null, null);
                GetSiteRecoveryActionItemActionsResponse items = context.getBean("SiteRecoveryProxmoxReplicaFailoverActionItemRunStrategy",
                    SiteRecoveryActionItemRunStrategy.class).getActions(jobRunContext);
                Object selectAndLock = items.getPostRunActions().get(0);
                RunSiteRecoveryActionContext actionContext = new RunSiteRecoveryActionContext(objects, EventConstants.ACTIVITY.FAILOVER);
                actionContext.addActionState(load.registerLoad(job, List.of(InventoryTypeService.toVid(object))));
                RunSiteRecoveryActionItemContext itemContext = new RunSiteRecoveryActionItemContext(
                    new SourceObjectInfo(object.getSourceVid(), object.getName(), object.getId(), HvType.PROXMOX, false), object, null, false, 0, null);
                itemContext.addActionState(actionContext);
                RunSiteRecoveryActionItemRequest request = new RunSiteRecoveryActionItemRequest().setJobRunContext(jobRunContext)
                    .setActionItemContext(itemContext).setSiteRecoveryObject(object)
                    .setSiteRecoveryActionWithDetails(new SiteRecoveryAction().setJob(job).setHvType(HvType.PROXMOX).setOptions(job.getJobOptions()));
                TransporterHost transporter = gr.get(TransporterHost.class, 1L);
                seen.add(items.getMainRunActions().contains(selectAndLock));
                seen.add(((SupportsMainSiteRecoveryActionItemRun) selectAndLock).run(request).getResult());
                seen.add(locks.isLocked(transporter));
                seen.add(((SupportsPostSiteRecoveryActionItemRun) selectAndLock).postRun(request).getResult());
                seen.add(locks.isLocked(transporter));
            } finally {
                load.unregisterLoad(job);
                gr.write(() -> gr.remove(gr.get(JobExecution.class, execution.getId())));
            }
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(true, JobObjectRunStrategy.ACTION_RESULT.OK, true, JobObjectRunStrategy.ACTION_RESULT.OK, false), seen);
    }
}
