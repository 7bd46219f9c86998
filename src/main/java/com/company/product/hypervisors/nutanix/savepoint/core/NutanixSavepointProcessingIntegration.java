/*
 * Converts Nutanix plugin savepoints, read from a backup repository or a tape cartridge, into the
 * core Savepoint model, including their disks, NICs and ransomware scan history. The JSON
 * source-item metadata is parsed into NutanixMetadata to fill in retention, copy, schedule and
 * migration fields. The edit methods share one flow: choose the original or the stored metadata
 * string, parse it, or start from empty metadata when it is null, apply the request's changes, and
 * return the re-serialized JSON as UTF-8 bytes. Savepoint removal accepts only backup objects and
 * hands them to the base class.
 */
package com.company.product.hypervisors.nutanix.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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
 * Spring bean that plugs Nutanix-specific wrapping and metadata editing into the generic savepoint
 * processing in AbstractSavepointProcessingIntegration.
 */
@Component
public class NutanixSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {
    /**
     * Backup alerter bean, selected by the qualifier, used to warn when a savepoint's hardware
     * version cannot be turned into a number.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * The storage vid comes from the backup object's repository, so every disk built from this
     * savepoint is tagged with that repository.
     */
    @Override
    public Savepoint wrapSavepoint( BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {

    }

    /**
     * Same conversion as for repository savepoints, except that the disks' storage vid identifies
     * the tape cartridge.
     */
    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Shared by the repository and tape paths. Any savepoint that is not a NutanixPluginSavepoint
     * is rejected with FeatureNotSupportedException before anything is built.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        if (!(psp instanceof NutanixPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }

        // The 5 is only an initial capacity; the lists grow when a VM has more disks or NICs.
        final List<Disk> disks = new ArrayList<>(5);
        final List<Nic> nics = new ArrayList<>(5);
        final List<SavepointRansomwareScan> savepointRansomwareScans = new ArrayList<>();
        NutanixPluginSavepoint pluginSavepoint = (NutanixPluginSavepoint) psp;

        // Any Throwable from extraction is caught, so a bad version string never stops the wrap.
        // Both a failed extraction and a null result raise a warning with the raw version text and
        // fall back to version 0.
        Long hwVersion = null;
        try {
            hwVersion = NutanixUtils.extractHwVersion(pluginSavepoint.getHwVersion());
        }catch (Throwable t) {
            t.printStackTrace();
        }
        if (hwVersion ==null) {
            alerter.l7warn("nutanix.services.bo.sp.invalid.version", String.valueOf(pluginSavepoint.getHwVersion()));
            hwVersion =0L;
        }
        // Memory example: 2147483648 bytes / 1048576 gives 2048 MiB. Check and removal states
        // start as NEUTRAL. Metadata bytes are decoded as UTF-8, and null bytes leave the metadata
        // null.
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
                .setMemorySize(pluginSavepoint.getMemorySize()/1048576L)
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setSavepointRansomwareScans(savepointRansomwareScans)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize())
        ;
        // An explicit expiry date takes precedence: if it is set, the policy becomes
        // PROTECT_UNTIL. Otherwise only KEEP_FOREVER is copied across, and any other stored policy
        // leaves the protected policy unset here.
        if (sp.getMetadata() != null) {
            NutanixMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), NutanixMetadata.class);
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());
            // When the repository that migrated this savepoint and the current storage vid mark it
            // as still being migrated, the NEUTRAL check state set above is replaced with
            // MIGRATE_PENDING.
            if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }
            // Scan logs are converted only when the list has entries. The new savepoint and the
            // storage vid are passed so each scan entry can be built in their context.
            final List<RansomwareScanLog> ransomwareScanLogList = metadata.getRansomwareScanLogList();
            if(CollectionUtils.isNotNullAndNotEmpty(ransomwareScanLogList)) {
                savepointRansomwareScans.addAll(createSavepointRansomwareInfo(sp, ransomwareScanLogList, storageVid));
            }
        }

        // One Disk is created per plugin disk, copying identifier, name and KB capacity, and each
        // gets the caller's storage vid. A null disk list leaves the savepoint with no disks.
        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                Disk disk = new Disk()
                        .setIdentifier(pboDisk.getIdentifier())
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setStorageVid(storageVid)
                        .setName(pboDisk.getName())
                        .setSavepoint(sp);
                disks.add(disk);

            }
        }
        // NICs keep only their identifier and name; the network vid is deliberately left null. A
        // null NIC list yields no NICs.
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                Nic nic = new Nic()
                        .setIdentifier(pboNic.getIdentifier())
                        .setName(pboNic.getName())
                        .setNetworkVid(null)
                        .setSavepoint(sp);
                nics.add(nic);
            }
        }
        return sp;
    }


    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        throw new FeatureNotSupportedException("todo");
    }

    /**
     * Null or empty candidates return an empty list before the target type is checked. Any other
     * target than a BackupObject is refused. Every Throwable, including that refusal, reaches the
     * caller wrapped in SavepointProcessingIntegrationException.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
        if (candidates == null || candidates.size() ==0) {
            return Collections.emptyList();
        }
        if (!(targetObject instanceof BackupObject)) {
            throw new FeatureNotSupportedException("unknown target for savepoint removal");
        }
        return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
        }catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }

    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        // metadataString must hold JSON. For null or empty input Gson returns null, so empty
        // metadata is used instead.
        NutanixMetadata md=
                SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
        if (md == null) {
            md = new NutanixMetadata();
        }
        // The third response argument is always false for Nutanix metadata. The job name, job uuid
        // and migrating repository uuid come straight from the parsed metadata, or are null when
        // it was empty.
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
    }

    /**
     * Non-null request fields overwrite their counterparts, and a ransomware scan log is appended
     * instead of replacing earlier ones. The expiry and protected policy are always written from
     * the request. Example: stored {jobName A, expired X} plus a request with no job name and no
     * expiry keeps job name A but writes the request's null expiry.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {

        final String metadataString;
        // A non-empty original metadata string wins; an empty one falls back to the savepoint's
        // current metadata.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        final NutanixMetadata nutanixMetadata;
        if (metadataString == null) {
            nutanixMetadata = new NutanixMetadata();
        } else {
            nutanixMetadata =  SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
        }

        if (request.getJobUuid() != null) {
            nutanixMetadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            nutanixMetadata.setJobName(request.getJobName());
        }
        if ( request.getJobScheduleName() != null ) {
            nutanixMetadata.setJobScheduleName(request.getJobScheduleName());
        }

        if ( request.getCopied() != null) {
            nutanixMetadata.setCopied(request.getCopied());
        }
        if ( request.getUseJobRetention() != null) {
            nutanixMetadata.setUseJobRetention(request.getUseJobRetention());
        }
        if ( request.getMigratedByFederatedRepositoryUuid() != null) {
            nutanixMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
        }
        if ( request.getBackupEncryptionInfo() != null) {
            nutanixMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        if ( request.getRansomwareScanLog() != null) {
            // The scan log is converted through toMetadataSafe and added to the existing history,
            // so scans accumulate across edits.
            nutanixMetadata.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(request.getRansomwareScanLog()));
        }

        // Unlike the guarded fields above, these two are set unconditionally, so the request must
        // carry the intended expiry and policy.
        nutanixMetadata.setExpired(request.getExpired());
        nutanixMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

        // The full metadata object is re-serialized, so fields this request did not touch survive
        // the round trip.
        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only extends an expiry that already exists: the request's extension is added to the stored
     * expiry. With no stored expiry or no extension, the metadata is returned re-serialized but
     * otherwise unchanged.
     */
    @Override
    public byte[] editSavepointExpiredDateMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString = null;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        final NutanixMetadata nutanixMetadata;
        if (metadataString == null) {
            nutanixMetadata = new NutanixMetadata();
        } else {
            nutanixMetadata =  SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
        }

        if ( nutanixMetadata.getExpired() != null &&  request.getExtendedExpiredDate() != null) {
            nutanixMetadata.setExpired(nutanixMetadata.getExpired().plus(request.getExtendedExpiredDate()));
        }

        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Replaces only the backup encryption info, and only when the request supplies it; every other
     * metadata field is written back as parsed.
     */
    @Override
    public byte[] editSavepointBackupEncryptionMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString = null;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        final NutanixMetadata nutanixMetadata;
        if (metadataString == null) {
            nutanixMetadata = new NutanixMetadata();
        } else {
            nutanixMetadata =  SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
        }

        if ( request.getBackupEncryptionInfo() != null) {
            nutanixMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * No child backup objects are reported for Nutanix savepoints; callers receive null rather
     * than an empty list.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * Every item vid maps to the same savepoint column name.
     */
    @Override
    public String getSavepointColumnName(String itemVid) {
        return "nutanixVmSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }


}
