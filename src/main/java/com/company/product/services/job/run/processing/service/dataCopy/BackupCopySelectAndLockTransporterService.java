/*
 * Reserves transporter capacity for one backup-copy job object. It first checks that the source
 * and target transporters are reachable, then requests one generic task per disk of the backup
 * object's last savepoint on each distinct host. The assignment call runs while the object gate is
 * yielded. On success it stores the load response and a SelectAndLockTransportersResponse in the
 * object's run context for later actions. Stop or cancel results become a stopped response, and
 * other results or exceptions become retryable failures.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * @see SelectAndLockTransportersResponse
 */
@Service
public class BackupCopySelectAndLockTransporterService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private EventRenderingService eventRenderingService;

    public RunJobObjectActionResponse selectAndLockTransporter(RunJobObjectActionRequest request, TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // The load result was prepared earlier in the job's transporter-load state and is
            // keyed by the source object's vid. It is passed on unchanged, even if the map holds
            // no entry for this vid.
            LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();

            // A two-slot array is used because the read lambda below cannot assign to local
            // variables. Slot 0 holds the source id and slot 1 the target id.
            Long[] usedTransporters = new Long[2];

            // The Joex29 event names the source transporter if it is unreachable and the target
            // otherwise. This failure, unlike the later ones, does not set the retry flag.
            if (!sourceTransporter.isAccessible() || !targetTransporter.isAccessible()){
                BackupObject backupObject = (BackupObject) InventoryUtils.get(gr,sourceObject.getSourceVid());
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex29(jobRunContext.getJob(),
                        null,
                        !sourceTransporter.isAccessible()? sourceTransporter : targetTransporter,
                        backupObject,
                        eventRenderingService.describe(EventConstants.ACTIVITY.BACKUP_COPY, jobRunContext.getJob().getHvType(), sourceObject.getSourceVid())));
                return RunJobObjectActionResponse.failed();
            }

            gr.read(() -> {
                BackupObject localSourceBo =  (BackupObject) InventoryUtils.get(gr,sourceObject.getSourceVid());
                Savepoint lastSp = localSourceBo.getLastSavepoint();
                // For example, a last savepoint with 3 virtual disks requests 3 tasks. A missing
                // savepoint or an empty disk list still requests 1.
                int diskCount = (lastSp != null && lastSp.getVirtualDisks().size() > 0) ? lastSp.getVirtualDisks().size() : 1;

                loadMap.put(sourceTransporter.getId(),
                        new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                // When both ids match, the second put is skipped, so the shared host gets a single
                // entry of diskCount tasks.
                if (!sourceTransporter.getId().equals(targetTransporter.getId())) {
                    loadMap.put(targetTransporter.getId(),
                            new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                }
                usedTransporters[0] = sourceTransporter.getId();
                usedTransporters[1] = targetTransporter.getId();
            });

            // WAITING covers the possibly long assignment and RUNNING is reported once it returns.
            // The try-with-resources closes the gate yield even if the assignment throws.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            AssignTransporterLoadResponse loadResponse;
            try(ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()){
                loadResponse = transporterService.assignTransporterJobLoad(new AssignTransporterJobLoadRequest(loadResult, loadMap,
                        false, null));
            }
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);

            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            String reason;
            if (loadResponseResult == AssignTransporterLoadResponse.RESULT.SATISFIED) {
                // Both states are added to the object context before the used transporters are
                // reported and success is returned.
                jobObjectRunContext.addActionState(loadResponse);
                jobObjectRunContext.addActionState(SelectAndLockTransportersResponse.success(sourceTransporter,targetTransporter,loadResponse.getAllocatedLoad(), null));
                request.getJobObjectRunListener().reportUsedTransporters(usedTransporters[0],usedTransporters[1]);
                return RunJobObjectActionResponse.succeeded();
            } else if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                return RunJobObjectActionResponse.stopped();
            } else {
                // Any result other than satisfied, stopped or cancelled becomes a retryable
                // failure whose reason includes that result.
                reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.not.satisfied", loadResponseResult);
                return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(reason);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
