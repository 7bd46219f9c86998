package com.company.product.hypervisors.hyperv.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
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
 * Turns Hyper-V plugin savepoints into core Savepoint records, and reads and rewrites the JSON
 * metadata (HypervMetadata) stored with them as UTF-8 bytes.
 */
@Component
public class HypervSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        HypervMetadata metadata = readMetadata(sp.getMetadata());
        // Without an expiry date an active protection keeps the savepoint forever.
        if (sp.getMetadata() != null && metadata.getExpired() == null
                && PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
            sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
        }
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * The storage vid (repository or tape cartridge) is set on every disk and is passed to the
     * migration and ransomware checks.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        if (!(psp instanceof HypervPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        final HypervPluginSavepoint hypervPsp = (HypervPluginSavepoint) psp;
        final List<Disk> disks = new ArrayList<>(5);
        final List<Nic> nics = new ArrayList<>(5);
        final List<SavepointRansomwareScan> savepointRansomwareScans = new ArrayList<>();

        // The configuration version of the VM ("9.0") is kept as the VMs keep it (90).
        Long hwVersion = HypervUtils.extractHwVersion(hypervPsp.getHwVersion());
        if (hwVersion == null) {
            alerter.l7warn("services.bo.sp.invalid.version", new Object[]{String.valueOf(hypervPsp.getHwVersion())});
            hwVersion = 0L;
        }
        final Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(hypervPsp.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(hypervPsp.getCoreCount())
                .setMemorySize(hypervPsp.getMemorySize() / (1024 * 1024))
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setSavepointRansomwareScans(savepointRansomwareScans)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());

        if (sp.getMetadata() != null) {
            final HypervMetadata metadata = readMetadata(sp.getMetadata());
            // An explicit expiry date wins over the stored policy.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());
            if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }
            final List<RansomwareScanLog> ransomwareScanLogList = metadata.getRansomwareScanLogList();
            if (CollectionUtils.isNotNullAndNotEmpty(ransomwareScanLogList)) {
                savepointRansomwareScans.addAll(createSavepointRansomwareInfo(sp, ransomwareScanLogList, storageVid));
            }
        }
        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                final Disk disk = new Disk()
                        .setIdentifier(pboDisk.getIdentifier())
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setName(pboDisk.getName())
                        .setSavepoint(sp);
                disk.setStorageVid(storageVid);
                disks.add(disk);
            }
        }
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                nics.add(new Nic()
                        .setIdentifier(pboNic.getIdentifier())
                        .setName(pboNic.getName())
                        .setSavepoint(sp));
            }
        }
        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(final Savepoint savepoint) {
        return null;
    }

    /**
     * Recovery points of Hyper-V backups are removed from their backup object; replicas keep theirs
     * as checkpoints of the replica VM, which this integration does not remove.
     */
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
        final HypervMetadata md = readMetadata(metadataString);
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
    }

    @Override
    public byte[] editSavepointInfoMetadata(final EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        final HypervMetadata metadata = readMetadata(request);
        // A field the request does not carry keeps its stored value.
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
            if (metadata.getRansomwareScanLogList() == null) {
                metadata.setRansomwareScanLogList(new ArrayList<>());
            }
            metadata.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(request.getRansomwareScanLog()));
        }
        // Expiry and protection are always written, so a request without them clears both.
        metadata.setExpired(request.getExpired());
        metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        return toBytes(metadata);
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        final HypervMetadata metadata = readMetadata(request);
        // An existing expiry date is extended by the requested amount.
        if (metadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
            metadata.setExpired(metadata.getExpired().plus(request.getExtendedExpiredDate()));
        }
        return toBytes(metadata);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        final HypervMetadata metadata = readMetadata(request);
        if (request.getBackupEncryptionInfo() != null) {
            metadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        return toBytes(metadata);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        return "hypervVmSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * The original metadata of the request when it has one, else that of its savepoint.
     */
    private static HypervMetadata readMetadata(EditSavepointMetadataRequest request) {
        return readMetadata(!StringUtils.isEmpty(request.getOriginalSavepointMetadata())
                ? request.getOriginalSavepointMetadata()
                : request.getSavepoint().getMetadata());
    }

    private static HypervMetadata readMetadata(String metadata) {
        return StringUtils.isEmpty(metadata) ? new HypervMetadata() : SerializationUtils.getSharedGsonInstance().fromJson(metadata, HypervMetadata.class);
    }

    private static byte[] toBytes(HypervMetadata metadata) {
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }
}
