package com.company.product.hypervisors.office365.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJobImpl;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
 * The backup of a Microsoft 365 item (mailbox, OneDrive, site, group or team) through the Microsoft
 * 365 plugin into the target repository.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractVmBackupDataCopy {

    public static final String BEAN_NAME = "Office365BackupDataCopy";

    @Override
    @SuppressWarnings("unchecked")
    protected Job createPluginJob(BackupCall call) throws Exception {
        Identifiable sourceItem = call.getSourceItem();
        Office365DiscoveryItem di = ((DiscoveryItemAware<Office365DiscoveryItem>) sourceItem).getDiscoveryItem();
        BackupObject targetItem = call.getTargetInfo().getTarget();
        return new Office365BackupJobImpl()
                .setName(call.getJob().getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(call.getJobStart())
                .setTenantId(di.getTenantId())
                .setSourceItem(new JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName()))
                .setSourceType(toSourceType(sourceItem))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, call.getSourceTransporter()))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, call.getTargetTransporter()))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, call.getTargetStorage(), false))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setFullBackup(call.getBackupMode().isFullBackup())
                .setSourceItemMetadata(createMetadata(call.getMetadataRequest()))
                .setBackupEncryptionInfo(call.getBackupEncryptionInfo())
                .setCustomState(call.getTargetInfo().getCustomState());
    }

    @Override
    protected JobVolatileObjectListener createVolatileObjectListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new JobVolatileObjectListenerImpl(volatileObjectService, runAsService, accountInfo, call.getJob(), activity);
    }

    @Override
    protected PluginEventListener createPluginEventListener(BackupCall call, BasicAccountInfo accountInfo) {
        return new Office365JobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, call.getJob(), call.getJobExecution(), call.getJobObject(), call.getSourceTransporter(),
                call.getTargetTransporter(), null, null, InventoryTypeService.toVid(call.getTargetStorage()));
    }

    /**
     * The kind of backup object an item makes: a user mailbox backs up as a user's Outlook, any other
     * mailbox (shared, room, group...) as another Outlook.
     */
    private static AbstractPluginBackupObject.SOURCE_TYPE toSourceType(Identifiable item) {
        if (item instanceof ExchangeMailbox mailbox) {
            return mailbox.getMailboxType() == ExchangeMailbox.MAILBOX_TYPE.USER ? AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER
                    : AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER;
        } else if (item instanceof OneDrive) {
            return AbstractPluginBackupObject.SOURCE_TYPE.ONE_DRIVE;
        } else if (item instanceof SharePoint) {
            return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT;
        } else if (item instanceof Team) {
            return AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS;
        } else if (item instanceof Office365Group) {
            return AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP;
        }
        throw new FeatureNotSupportedException("unsupported Microsoft 365 item: " + item);
    }

    private static byte[] createMetadata(CreateSavepointMetadataRequest request) {
        Office365Metadata metadata = new Office365Metadata()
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
