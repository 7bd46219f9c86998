package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJobImpl;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobPluginEventListener;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractVmBackupDataCopy;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The backup of a Nutanix AHV VM through the Nutanix plugin, with the differential tracking that
 * the differential mode selection chose.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractVmBackupDataCopy {

    public static final String BEAN_NAME = "NutanixBackupDataCopy";

    @Override
    protected Job createPluginJob(BackupCall call) throws Exception {
        VirtualMachine sourceVm = (VirtualMachine) call.getSourceItem();
        BackupObject targetItem = call.getTargetInfo().getTarget();
        GetDifferentialModeResponse differentialMode = call.getDifferentialMode();
        return new VmBackupJobImpl()
                .setName(call.getJob().getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(call.getJobStart())
                .setSourceVm(new JobObjectInfo(sourceVm.getUuid(), sourceVm.getName()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, call.getSourceTransporter()))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, call.getTargetStorage(), false))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setFullBackup(call.getBackupMode().isFullBackup())
                .setSourceVmMetadata(createVmMetadata(call.getMetadataRequest()))
                .setCustomState(call.getTargetInfo().getCustomState())
                .setBackupEncryptionInfo(call.getBackupEncryptionInfo())
                .setDiffTrackingMode(differentialMode != null ? differentialMode.getDifferentialTrackingMode() : JobConstants.DIFF_TRACKING_MODE.NONE)
                .setDiffTrackingFallbackAction(differentialMode != null ? differentialMode.getDifferentialTrackingFallbackAction() : null);
    }

    @Override
    protected JobVolatileObjectListener createVolatileObjectListener(BackupCall call, BasicAccountInfo accountInfo) {
        VirtualMachine sourceVm = (VirtualMachine) call.getSourceItem();
        return new NutanixJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, call.getJob(),
                sourceVm.getDiscoveryItem(), null, sourceVm.getDiscoveryItem(), null, activity);
    }

    @Override
    protected PluginEventListener createPluginEventListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new NutanixJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, call.getJob(), call.getJobExecution(), call.getJobObject(), call.getSourceTransporter(),
                call.getTargetTransporter(), null, null, InventoryTypeService.toVid(call.getTargetStorage()));
    }

    private static byte[] createVmMetadata(CreateSavepointMetadataRequest request) {
        NutanixMetadata metadata = new NutanixMetadata()
                .setJobUuid(request.getJobUuid())
                .setJobName(request.getJobName())
                .setJobScheduleName(request.getJobScheduleName())
                .setExpired(request.getExpired())
                .setUseJobRetention(request.getUseJobRetention())
                .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()))
                .setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }
}
