package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.listener.VcloudJobPluginEventListener;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractVmBackupDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVolatileObjectListenerImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The backup of a VM of a vCloud vApp through the vCloud plugin, from the vCenter that runs it, into
 * the target repository.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractVmBackupDataCopy {

    public static final String BEAN_NAME = "VcloudBackupDataCopy";

    @Override
    protected Job createPluginJob(BackupCall call) throws Exception {
        VirtualMachine sourceVm = (VirtualMachine) call.getSourceItem();
        Vapp vapp = sourceVm.getVapp();
        BackupObject targetItem = call.getTargetInfo().getTarget();
        return new VmBackupJobImpl()
                .setName(call.getJob().getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(call.getJobStart())
                .setSourceHost(VcloudUtils.createHostInfo(sourceVm.getVirtualCenter()))
                .setSourceVapp(new JobObjectInfo(vapp.getUuid(), vapp.getName()))
                .setSourceVm(new JobObjectInfo(sourceVm.getUuid(), sourceVm.getName()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, call.getSourceTransporter()))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, call.getTargetTransporter()))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, call.getTargetStorage(), false))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setFullBackup(call.getBackupMode().isFullBackup())
                .setSourceVmMetadata(createVmMetadata(call.getMetadataRequest()))
                .setBackupEncryptionInfo(call.getBackupEncryptionInfo())
                .setCustomState(call.getTargetInfo().getCustomState());
    }

    @Override
    protected JobVolatileObjectListener createVolatileObjectListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new JobVolatileObjectListenerImpl(volatileObjectService, runAsService, accountInfo, call.getJob(), activity);
    }

    @Override
    protected PluginEventListener createPluginEventListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new VcloudJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, call.getJob(), call.getJobExecution(), call.getJobObject(), call.getSourceTransporter(),
                call.getTargetTransporter(), null, null, InventoryTypeService.toVid(call.getTargetStorage()));
    }

    private static byte[] createVmMetadata(CreateSavepointMetadataRequest request) {
        VmMetadata metadata = new VmMetadata()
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
