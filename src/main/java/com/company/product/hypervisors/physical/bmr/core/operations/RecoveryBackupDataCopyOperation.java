package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJobImpl;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.integration.BmrPluginEventIntegration;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrEventParameters;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Third step of a bare metal recovery: runs the physical plugin's recovery job, which restores the
 * recovery point through the selected source transporter onto the disks of the booted machine.
 */
@Component
public class RecoveryBackupDataCopyOperation {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private BmrPluginEventIntegration bmrPluginEventIntegration;

    /**
     * The plugin result becomes the step result: OK succeeded, STOPPED stopped, anything else
     * failed with the plugin's reason. Failures to prepare or run the job are returned failed.
     * Progress reports and the stop flag go through the session's progress listener, and plugin
     * events are stored as the session's last event.
     */
    public RunJobObjectActionResponse run(RecoveryInfo recoveryInfo, SelectAndLockTransportersResponse selection) {
        try {
            BareMetalRecoveryJobImpl job = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    BackupObject backupObject = InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
                    Savepoint savepoint = InventoryUtils.getExisting(gr, recoveryInfo.getSavepointVid());
                    BackupRepository repository = gr.reattach(backupObject.getRepository());
                    if (repository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
                        repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                    }
                    BackupEncryptionInfo encryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, null);
                    return (T) new BareMetalRecoveryJobImpl()
                            .setName(Lang.get("physical.bmr.task", recoveryInfo.getSessionUuid()))
                            .setUuid(UUID.randomUUID().toString())
                            .setJobStartDate(DatetimeUtils.getCurrentDatetime())
                            .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, selection.getSourceTransporter()))
                            .setTargetTransporter(recoveryInfo.getTransporterHostInfo())
                            .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                            .setBackupObjectUuid(backupObject.getUuid())
                            .setSavepointUuid(savepoint.getUuid())
                            .setDisksMapping(recoveryInfo.getDisksMapping())
                            .setBackupEncryptionInfo(encryptionInfo);
                }
            });

            String repositoryVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    BackupObject backupObject = InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
                    return (T) InventoryTypeService.toVid(backupObject.getRepository());
                }
            });
            BmrEventParameters eventParameters = new BmrEventParameters(recoveryInfo.getSessionUuid(), recoveryInfo.getBackupObjectVid(),
                    repositoryVid, recoveryInfo.getTransporterHostInfo().getName(), job.getSourceTransporter(), recoveryInfo.getTransporterHostInfo());
            AbstractPluginEventListener eventListener = new AbstractPluginEventListener(EventConstants.SOURCE.BMR,
                    bmrPluginEventIntegration, alerter, BasicAccountInfo.createSystem()) {
                @Override
                protected EventParameters getEventParameters() {
                    return eventParameters;
                }
            };

            ProgressListener pl = recoveryInfo.getProgressListener().getProgressListener();
            ExecuteJobRequest request = new ExecuteJobRequest()
                    .setJob(job)
                    .setJobProgressListener(recoveryInfo.getProgressListener())
                    .setJobStopListener(pl::isStopped)
                    .setJobEventListener(eventListener);

            SupportsJobExecution plugin = (SupportsJobExecution) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.PHYSICAL,
                    new PluginLogServiceImpl(alerter, alerterDump));

            alerter.l7info("physical.bmr.data.copy.start", recoveryInfo.getSessionUuid(), recoveryInfo.getBackupObjectName(),
                    recoveryInfo.getTransporterHostInfo().getHost());
            long start = System.currentTimeMillis();
            ExtendedCallResult result = plugin.getJobService().execute(request);
            alerter.l7info("physical.bmr.data.copy.finish", recoveryInfo.getSessionUuid(),
                    result == null ? null : result.getResult(), RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - start));

            if (result == null) {
                return RunJobObjectActionResponse.failed(Lang.get("physical.bmr.session.is.failed", recoveryInfo.getSessionUuid()));
            }
            switch (result.getResult()) {
                case OK:
                    return RunJobObjectActionResponse.succeeded();
                case STOPPED:
                    return RunJobObjectActionResponse.stopped();
                default:
                    Exception exception = result.getReasonInfo() == null ? null : result.getReasonInfo().getException();
                    return exception != null ? RunJobObjectActionResponse.failed(exception)
                            : RunJobObjectActionResponse.failed(Lang.get("physical.bmr.session.is.failed", recoveryInfo.getSessionUuid()));
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(Utils.getDescription(t));
        }
    }
}
