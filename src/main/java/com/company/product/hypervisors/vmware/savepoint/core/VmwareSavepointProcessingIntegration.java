package com.company.product.hypervisors.vmware.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.ransomware.util.RansomwareScanLogMetadataUtils;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Maps VMware plugin savepoints to Savepoint and edits their metadata, which a VMware backup keeps
 * as the JSON of VmMetadata.
 */
@Component
public class VmwareSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        if (!(psp instanceof VmwarePluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * The disks of the savepoint lie on storageVid, which the migration and ransomware checks use
     * too; a hardware version that cannot be read is stored as 0.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        if (!(psp instanceof VmwarePluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        VmwarePluginSavepoint pluginSavepoint = (VmwarePluginSavepoint) psp;
        Long hwVersion = VmwareUtils.extractHwVersion(pluginSavepoint.getHwVersion());
        if (hwVersion == null) {
            alerter.l7warn("services.bo.sp.invalid.version", String.valueOf(pluginSavepoint.getHwVersion()));
            hwVersion = 0L;
        }
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);
        List<SavepointRansomwareScan> ransomwareScans = new ArrayList<>();
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(pluginSavepoint.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(pluginSavepoint.getCoreCount())
                // bytes to MiB
                .setMemorySize(pluginSavepoint.getMemorySize() / 1048576L)
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setSavepointRansomwareScans(ransomwareScans)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());

        // An expiry date takes precedence and forces PROTECT_UNTIL; without one only KEEP_FOREVER
        // is copied.
        VmMetadata metadata = sp.getMetadata() == null ? null
                : SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
        if (metadata != null) {
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());
            if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }
            if (CollectionUtils.isNotNullAndNotEmpty(metadata.getRansomwareScanLogList())) {
                ransomwareScans.addAll(createSavepointRansomwareInfo(sp, metadata.getRansomwareScanLogList(), storageVid));
            }
        }
        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                disks.add(new Disk().setIdentifier(pboDisk.getIdentifier()).setCapacityInKb(pboDisk.getCapacityKb())
                        .setStorageVid(storageVid).setName(pboDisk.getName()).setSavepoint(sp));
            }
        }
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                nics.add(new Nic().setIdentifier(pboNic.getIdentifier()).setName(pboNic.getName()).setNetworkVid(null).setSavepoint(sp));
            }
        }
        return sp;
    }

    /**
     * A VMware savepoint carries no CPU architecture of its source, so callers leave it out.
     */
    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        return null;
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction)
            throws SavepointProcessingIntegrationException {
        try {
            if (candidates == null || candidates.isEmpty()) {
                return Collections.emptyList();
            }
            if (!(targetObject instanceof BackupObject)) {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
            return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        VmMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
        if (md == null) {
            md = new VmMetadata();
        }
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), md.isVmTemplate(), md.getMigratedByFederatedRepositoryUuid());
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        VmMetadata metadata = readMetadata(request);
        // Job fields are merged only when the request supplies them; expiry and protected policy
        // are always overwritten.
        if (request.getJobUuid() != null) {
            metadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            metadata.setJobName(request.getJobName());
        }
        if (request.getJobScheduleName() != null) {
            metadata.setJobScheduleName(request.getJobScheduleName());
        }
        if (request.getCopied() != null) {
            metadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            metadata.setUseJobRetention(request.getUseJobRetention());
        }
        if (request.getMigratedByFederatedRepositoryUuid() != null) {
            metadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
        }
        if (request.getBackupEncryptionInfo() != null) {
            metadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        if (request.getRansomwareScanLog() != null) {
            metadata.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(request.getRansomwareScanLog()));
        }
        metadata.setExpired(request.getExpired());
        metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        VmMetadata metadata = readMetadata(request);
        // A savepoint without an expiry date stays without one.
        if (metadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
            metadata.setExpired(metadata.getExpired().plus(request.getExtendedExpiredDate()));
        }
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        VmMetadata metadata = readMetadata(request);
        if (request.getBackupEncryptionInfo() != null) {
            metadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Non-empty original metadata is preferred over the savepoint's current metadata; none gives
     * fresh metadata.
     */
    private static VmMetadata readMetadata(EditSavepointMetadataRequest request) {
        String metadataString = StringUtils.isEmpty(request.getOriginalSavepointMetadata()) ? request.getSavepoint().getMetadata()
                : request.getOriginalSavepointMetadata();
        return metadataString == null ? new VmMetadata()
                : SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        // A VM backup has no child backup objects.
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        return "vmwareVmSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }
}
