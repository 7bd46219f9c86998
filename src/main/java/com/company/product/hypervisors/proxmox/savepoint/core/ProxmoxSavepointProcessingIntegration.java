/*
 * Converts Proxmox plugin savepoints into the generic Savepoint model and rewrites their JSON
 * metadata on request. Both public wrap methods resolve a storage vid, from a backup object's
 * repository or from a tape cartridge, and pass it to one private builder. That builder copies the
 * plugin fields, parses the UTF-8 metadata into ProxmoxMetadata with the shared Gson instance, and
 * attaches disks, NICs and ransomware scans. Each edit method takes the request's original
 * metadata if present, else the savepoint's own, changes chosen fields and serializes the result
 * back to UTF-8 bytes. Removal picks its route by target type.
 */
package com.company.product.hypervisors.proxmox.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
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
 * Spring component extending the abstract integration, which supplies the removal, migration and
 * ransomware helpers called unqualified below.
 */
@Component
public class ProxmoxSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * Used only to warn when a plugin savepoint's hardware version cannot be parsed as a number.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Used only when the removal target is a VirtualMachine rather than a BackupObject.
     */
    @Autowired
    private SnapshotService snapshotService;

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The repository's vid becomes the storage vid stamped on every disk and compared when
        // checking for a pending migration.
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // Without metadata there is nothing to read, so the savepoint is left unchanged.
        if (sp.getMetadata() == null) {
            return;
        }
        // This can only raise the policy to KEEP_FOREVER; any other stored policy, or any metadata
        // carrying an expiry date, leaves the savepoint's policy as it was.
        ProxmoxMetadata metadata =  SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), ProxmoxMetadata.class);
        //if expired date is not exist, but protect active then protect=keep forever
        if (metadata != null && metadata.getExpired() == null && PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
            sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
        }
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Only ProxmoxPluginSavepoint instances are accepted; any other subtype raises
     * FeatureNotSupportedException before anything is built.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        if (!(psp instanceof ProxmoxPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        // These lists are handed to the savepoint's setters below while still empty and are filled
        // only after the savepoint is built.
        final List<Disk> disks = new ArrayList<>(5);
        final List<Nic> nics = new ArrayList<>(5);
        final List<SavepointRansomwareScan> savepointRansomwareScans = new ArrayList<>();

        final ProxmoxPluginSavepoint proxmoxPsp = (ProxmoxPluginSavepoint) psp;
        Long hwVersion = null;
        // The value goes through String.valueOf first, so any type is accepted: 7 becomes "7" and
        // then 7L, while null becomes "null", which fails to parse and lands in the catch.
        try {
            hwVersion = Long.valueOf(String.valueOf(proxmoxPsp.getHwVersion()));
        } catch (NumberFormatException e) {
            hwVersion = null;
        }
        // A failed parse is reported with the original text and replaced by 0, so setHwVersion
        // always receives a number.
        if (hwVersion == null) {
            alerter.l7warn("services.bo.sp.invalid.version", new Object[]{String.valueOf(proxmoxPsp.getHwVersion())});
            hwVersion = 0L;
        }
        // Check and removal states start NEUTRAL and checked starts null. Memory is divided by
        // 1048576, so 4294967296 becomes 4096. Raw metadata bytes are decoded as UTF-8, and null
        // stays null.
        final Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(proxmoxPsp.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(proxmoxPsp.getCoreCount())
                .setMemorySize(proxmoxPsp.getMemorySize() / (1024 * 1024))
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

        // The metadata is read back from the string just set on the savepoint, so a savepoint
        // without metadata skips all of the following enrichment.
        final ProxmoxMetadata metadata = sp.getMetadata() == null ? null
                : SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), ProxmoxMetadata.class);
        if (metadata != null) {
            // An expiry date takes precedence: the policy becomes PROTECT_UNTIL whatever policy is
            // stored. Only without a date is the stored policy converted.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());

            // A pending migration replaces the NEUTRAL check state set above.
            if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }
            // Scan entries are built by the inherited helper from the savepoint and storage vid,
            // and only when the list has at least one log.
            final List<RansomwareScanLog> ransomwareScanLogList = metadata.getRansomwareScanLogList();
            if (CollectionUtils.isNotNullAndNotEmpty(ransomwareScanLogList)) {
                savepointRansomwareScans.addAll(createSavepointRansomwareInfo(sp, ransomwareScanLogList, storageVid));
            }
        }

        // Each plugin disk becomes a Disk linked back to the savepoint and carrying the same
        // storage vid. A null disk list leaves the list empty.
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
        // Each plugin NIC becomes a Nic linked back to the savepoint, with no network vid.
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                final Nic nic = new Nic()
                        .setIdentifier(pboNic.getIdentifier())
                        .setName(pboNic.getName())
                        .setNetworkVid(null) // TODO - set the networkVid
                        .setSavepoint(sp);
                nics.add(nic);
            }
        }

        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(final Savepoint savepoint) {
        // Every call throws, whatever savepoint is given.
        throw new FeatureNotSupportedException("todo");
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        // Any Throwable raised here, including FeatureNotSupportedException for an unknown target,
        // reaches the caller wrapped in SavepointProcessingIntegrationException.
        try {
            // Null or empty candidates return an empty list without touching the target.
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            }
            if (targetObject instanceof BackupObject) {
                // Backup object targets go to the inherited removal logic along with the remove
                // action.
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            } else if (targetObject instanceof VirtualMachine) {
                // Unused disks are kept only for SITE_RECOVERY_CLEAN_UP. Every other action,
                // including null, deletes them.
                final boolean deleteUnusedDisks = removeAction != BackupObject.REMOVE_ACTION.SITE_RECOVERY_CLEAN_UP;
                return snapshotService.remove((VirtualMachine) targetObject, candidates, deleteUnusedDisks);
            } else {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        // Gson returns null for null input, so a fresh ProxmoxMetadata stands in and the response
        // carries its default values.
        ProxmoxMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
        if (md == null) {
            md = new ProxmoxMetadata();
        }
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), md.isVmTemplate(), md.getMigratedByFederatedRepositoryUuid());
    }

    @Override
    public byte[] editSavepointInfoMetadata(final EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        final String metadataString;
        // Non-empty original metadata from the request wins over the savepoint's current metadata;
        // this same choice opens all three edit methods.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        final ProxmoxMetadata proxmoxMetadata;
        // With no metadata at all, editing starts from an empty ProxmoxMetadata.
        if (metadataString == null) {
            proxmoxMetadata = new ProxmoxMetadata();
        } else {
            proxmoxMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
        }
        // Each of these request fields overwrites the stored value only when it is non-null, so a
        // null field means keep what is there.
        if (request.getJobUuid() != null) {
            proxmoxMetadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            proxmoxMetadata.setJobName(request.getJobName());
        }
        if (request.getJobScheduleName() != null) {
            proxmoxMetadata.setJobScheduleName(request.getJobScheduleName());
        }
        if (request.getCopied() != null) {
            proxmoxMetadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            proxmoxMetadata.setUseJobRetention(request.getUseJobRetention());
        }
        if (request.getMigratedByFederatedRepositoryUuid() != null) {
            proxmoxMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
        }
        if (request.getBackupEncryptionInfo() != null) {
            proxmoxMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        // A new scan log is appended to the existing list rather than replacing it, so repeated
        // scans accumulate.
        if (request.getRansomwareScanLog() != null) {
            proxmoxMetadata.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(request.getRansomwareScanLog()));
        }

        // Unlike the fields above, expiry and protected policy are always overwritten, so a
        // request without an expiry date clears the stored one.
        proxmoxMetadata.setExpired(request.getExpired());
        proxmoxMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        // The whole edited metadata is returned as UTF-8 JSON bytes, the same encoding
        // wrapSavepoint decodes.
        final String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(proxmoxMetadata);
        return metadataJson.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        final String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        final ProxmoxMetadata proxmoxMetadata;
        if (metadataString == null) {
            proxmoxMetadata = new ProxmoxMetadata();
        } else {
            proxmoxMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
        }

        //Extend the existing expiration date by the requested amount
        if (proxmoxMetadata.getExpired()!=null && request.getExtendedExpiredDate()!=null){
            // The requested amount is added to the stored date, so extending twice adds twice. A
            // savepoint with no stored expiry, or a request with no amount, is left unchanged.
            proxmoxMetadata.setExpired(proxmoxMetadata.getExpired().plus(request.getExtendedExpiredDate()));
        }
        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(proxmoxMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        final String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        final ProxmoxMetadata proxmoxMetadata;
        if (metadataString == null) {
            proxmoxMetadata = new ProxmoxMetadata();
        } else {
            proxmoxMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
        }

        if (request.getBackupEncryptionInfo() != null) {
            proxmoxMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(proxmoxMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        // Returns null rather than an empty list for every savepoint.
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // The same column name is returned for every item vid.
        return "proxmoxVmSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // Returns null for every savepoint.
        return null;
    }
}
