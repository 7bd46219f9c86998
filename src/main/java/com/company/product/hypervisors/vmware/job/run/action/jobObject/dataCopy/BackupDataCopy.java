package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJobImpl;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractVmBackupDataCopy;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The backup of a VMware VM through the VMware plugin: the source transporter is handed on with
 * the VM it runs as (for hot add), and the savepoint keeps the VM's place in vSphere.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractVmBackupDataCopy {

    public static final String BEAN_NAME = "VmwareBackupDataCopy";

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VmwareTransporterVmResolver vmwareTransporterVmResolver;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    private ResolveTransporterVmResponse sourceTransporterVm;

    @Override
    protected Job createPluginJob(BackupCall call) throws Exception {
        VirtualMachine sourceVm = (VirtualMachine) call.getSourceItem();
        BackupObject targetItem = call.getTargetInfo().getTarget();
        sourceTransporterVm = call.getSourceTransporter() == null ? null
                : vmwareTransporterVmResolver.resolveTransporterVm(sourceVm.getDiscoveryItem(), call.getSourceTransporter());
        return new VmBackupJobImpl()
                .setName(call.getJob().getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(call.getJobStart())
                .setSourceVm(new JobObjectInfo(sourceVm.getMorId(), sourceVm.getName()))
                .setSourceTransporter(sourceTransporterVm == null ? null : vmwarePluginDtoHelperService.toPluginType(call.getSourceTransporter(),
                        sourceTransporterVm.getHostInfo(), sourceTransporterVm.getVirtualMachine()))
                .setTransportMode(DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, call.getJob().getJobOptions().getTransporterMode()))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, call.getTargetStorage(), false))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setFullBackup(call.getBackupMode().isFullBackup())
                .setSourceVmMetadata(SerializationUtils.getSharedGsonInstance()
                        .toJson(virtualMachineService.collectVmMetadata(call.getMetadataRequest())).getBytes(StandardCharsets.UTF_8))
                .setCustomState(call.getTargetInfo().getCustomState())
                .setBackupEncryptionInfo(call.getBackupEncryptionInfo());
    }

    @Override
    protected JobVolatileObjectListener createVolatileObjectListener(BackupCall call, BasicAccountInfo accountInfo) {
        VirtualMachine sourceVm = (VirtualMachine) call.getSourceItem();
        return new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, call.getJob(),
                sourceVm.getDiscoveryItem(), null, sourceTransporterVm == null ? null : sourceTransporterVm.getDiscoveryItem(), null, activity);
    }

    @Override
    protected PluginEventListener createPluginEventListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, call.getJob(), call.getJobExecution(), call.getJobObject(), call.getSourceTransporter(),
                call.getTargetTransporter(), null, null, InventoryTypeService.toVid(call.getTargetStorage()));
    }
}
