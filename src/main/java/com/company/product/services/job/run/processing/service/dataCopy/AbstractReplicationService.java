package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr009;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for the per-hypervisor services that prepare replication data copies and account their
 * results: the replica VM and its savepoints. It also decides how the copied data travels between
 * the transporters.
 */
public abstract class AbstractReplicationService {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Accounts the replica that the last plugin job state reports and returns the uuids of the
     * savepoints created for it, or null when there are none.
     */
    public abstract String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject,
                                                 SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException;

    /**
     * Puts the replica of an earlier run into the plugin job, so the plugin continues it.
     */
    protected abstract void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject);

    protected JobTypeDescriptor describe(CommonConstants.HvType hvType) {
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, hvType);
    }

    protected <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * The job's network acceleration, used only when the data goes from one transporter to
     * another.
     */
    protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                                                Job job, Identifiable sourceObject, boolean skipAlarm) {
        JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = job.getJobOptions().getNetworkAccelerationMode();
        if (JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(networkAccelerationMode)) {
            return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
        }
        boolean differentTransporters = targetTransporter != null && !targetTransporter.getId().equals(sourceTransporter.getId());
        return differentTransporters
                ? DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, networkAccelerationMode)
                : JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * Whether the data is encrypted on the network: as the job asks, except that data that stays on
     * one transporter is not encrypted unless the job replicates in real time.
     */
    protected boolean isUseEncryptionMode(TransporterHost sourceTransporter, TransporterHost targetTransporter, Job job, Identifiable sourceObject) {
        if (JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode())) {
            return false;
        }
        return job.getType() == Job.TYPE.REAL_TIME_REPLICATION
                || targetTransporter == null
                || !targetTransporter.getId().equals(sourceTransporter.getId());
    }

    /**
     * Fails the copy, with an alarm naming them, when a transporter is too old for encrypted
     * savepoints.
     */
    protected void validateCompatibleTransporter(Job job, Identifiable sourceItem, TransporterHost sourceTransporter, TransporterHost targetTransporter)
            throws JobRunnerException {
        Pair<TransporterHost, TransporterHost> notCompatibleTransporters =
                savepointEncryptionOptionsService.collectIncompatibleTransporter(sourceTransporter, targetTransporter);
        if (notCompatibleTransporters.getOne() == null && notCompatibleTransporters.getTwo() == null) {
            return;
        }
        alarm(new EventBecr009(job, sourceItem, describe(job.getHvType()), notCompatibleTransporters.getOne(), notCompatibleTransporters.getTwo()));
        throw new JobRunnerException("Feature does not support");
    }

    /**
     * Records, on the job object of a replication from a backup, the recovery point of the
     * backup that the last run replicated.
     */
    public void updateLastBackupReplicationSavepoint(JobObject jobObject) throws JobRunnerException {
        try {
            gr.write(() -> {
                JobObject local = gr.reattach(jobObject);
                if (!InventoryTypeService.isBackup(local.getSourceVid())) {
                    return;
                }
                BackupObject backupObject = InventoryUtils.get(gr, local.getSourceVid());
                Savepoint last = backupObject == null ? null : backupObject.getLastSavepoint();
                if (last != null) {
                    local.setSavepointVid(InventoryTypeService.toVid(last));
                    gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }
}
