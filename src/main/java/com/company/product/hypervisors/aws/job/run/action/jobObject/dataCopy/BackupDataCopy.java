package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.plugins.aws.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJobImpl;
import com.company.product.api.plugin.plugins.aws.job.backup.Ec2InstanceMetadata;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractVmBackupDataCopy;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The backup of an EC2 instance with all its volumes through the AWS plugin.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractVmBackupDataCopy {

    public static final String BEAN_NAME = "AwsBackupDataCopy";

    @Override
    protected Job createPluginJob(BackupCall call) throws Exception {
        Ec2Instance instance = (Ec2Instance) call.getSourceItem();
        Region region = instance.getRegion();
        AwsDiscoveryItem di = region.getDiscoveryItem();
        BackupObject targetItem = call.getTargetInfo().getTarget();
        return new AwsEc2BackupJobImpl()
                .setName(call.getJob().getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(call.getJobStart())
                .setSourceAccountInfo(new AwsAccountInfo(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid()))
                .setSourceVm(new Ec2InstanceInfo(instance.getInstanceId(), instance.getName()))
                .setVolumeMapping(volumeMapping(instance))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, call.getTargetStorage(), false))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setFullBackup(call.getBackupMode().isFullBackup())
                .setSourceVmMetadata(createVmMetadata(call.getMetadataRequest()))
                .setCustomState(call.getTargetInfo().getCustomState())
                .setBackupEncryptionInfo(call.getBackupEncryptionInfo());
    }

    @Override
    protected JobVolatileObjectListener createVolatileObjectListener(BackupCall call, BasicAccountInfo accountInfo) {
        AwsDiscoveryItem di = ((Ec2Instance) call.getSourceItem()).getRegion().getDiscoveryItem();
        return new AwsJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, call.getJob(), di, null, activity);
    }

    @Override
    protected PluginEventListener createPluginEventListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, call.getJob(), call.getJobExecution(), call.getJobObject(), call.getSourceTransporter(),
                call.getTargetTransporter(), null, null, InventoryTypeService.toVid(call.getTargetStorage()));
    }

    /**
     * Every volume of the instance is backed up, its root volume first.
     */
    private static Map<String, Boolean> volumeMapping(Ec2Instance instance) {
        Map<String, Boolean> mapping = new LinkedHashMap<>();
        for (Volume volume : instance.getVolumes()) {
            if (Boolean.TRUE.equals(volume.getIsRoot())) {
                mapping.put(volume.getVolumeId(), true);
            }
        }
        for (Volume volume : instance.getVolumes()) {
            mapping.putIfAbsent(volume.getVolumeId(), true);
        }
        return mapping;
    }

    private static byte[] createVmMetadata(CreateSavepointMetadataRequest request) {
        Ec2InstanceMetadata metadata = new Ec2InstanceMetadata()
                .setJobScheduleName(request.getJobScheduleName())
                .setExpired(request.getExpired())
                .setUseJobRetention(request.getUseJobRetention())
                .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()))
                .setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }
}
