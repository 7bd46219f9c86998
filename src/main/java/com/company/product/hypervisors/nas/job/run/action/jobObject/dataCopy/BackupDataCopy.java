package com.company.product.hypervisors.nas.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJobImpl;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractVmBackupDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVolatileObjectListenerImpl;

import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The backup of a NAS file share through the NAS plugin into the target repository.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractVmBackupDataCopy {

    public static final String BEAN_NAME = "NasBackupDataCopy";

    @Override
    protected Job createPluginJob(BackupCall call) throws Exception {
        NasFileShare share = (NasFileShare) call.getSourceItem();
        BackupObject targetItem = call.getTargetInfo().getTarget();
        return new NasBackupJobImpl()
                .setName(call.getJob().getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(call.getJobStart())
                .setSourceShare(new JobObjectInfo(share.getUuid(), share.getName()))
                .setSourcePath(share.getPath())
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, call.getSourceTransporter()))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, call.getTargetTransporter()))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, call.getTargetStorage(), false))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setFullBackup(call.getBackupMode().isFullBackup())
                .setBackupEncryptionInfo(call.getBackupEncryptionInfo())
                .setCustomState(call.getTargetInfo().getCustomState());
    }

    @Override
    protected JobVolatileObjectListener createVolatileObjectListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new JobVolatileObjectListenerImpl(volatileObjectService, runAsService, accountInfo, call.getJob(), activity);
    }

    @Override
    protected PluginEventListener createPluginEventListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new NasJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo,
                call.getJob(), call.getJobExecution(), call.getJobObject(), call.getSourceTransporter(), call.getTargetTransporter(), null,
                InventoryTypeService.toVid(call.getTargetStorage()));
    }
}
