/*
 * Converts VME plugin savepoints into core Savepoint records and reads and rewrites the VME JSON
 * metadata stored on them. Wrapping takes a storage vid from the backup repository or the tape
 * cartridge, copies the plugin fields, decodes the metadata bytes as UTF-8 JSON to set retention,
 * copy and schedule details, and builds the disk and NIC lists. The metadata edit methods all
 * start from readMetadata, overlay values from the request, and return the re-serialized JSON as
 * UTF-8 bytes. Several operations are unsupported for VME and throw FeatureNotSupportedException.
 */
package com.company.product.hypervisors.vme.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.vme.job.backup.VmeMetadata;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * VME integration class which wraps plugin savepoint to core savepoint
 * and other VME specific functionality.
 *
 */
@Component
public class VmeSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * The repository's vid becomes the storage vid stamped on every disk of the wrapped savepoint.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    /**
     * Can only raise the policy to KEEP_FOREVER, and only when the metadata has no expiry date and
     * its plugin policy is KEEP_FOREVER; other existing policies are left as they are.
     */
    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        if (sp.getMetadata() == null) {
            return;
        }
        VmeMetadata metadata = SerializationUtils.getSharedGsonInstance()
                .fromJson(sp.getMetadata(), VmeMetadata.class);
        // extend backup savepoint with keep forever retention on backup jobs
        if (metadata != null && metadata.getExpired() == null
                && PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
            sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
        }
    }

    /**
     * Same wrapping as for a repository, with the cartridge's vid as the storage vid.
     */
    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Accepts only VME plugin savepoints; any other subtype throws FeatureNotSupportedException.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        if (!(psp instanceof VmePluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        // data
        final List<Disk> disks = new ArrayList<>(5);
        final List<Nic> nics = new ArrayList<>(5);
        final VmePluginSavepoint vmePsp = (VmePluginSavepoint) psp;

        // construct savepoint
        final Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(vmePsp.getHwUuid())
                .setHwVersion(0L)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(vmePsp.getCoreCount())
                .setMemorySize(vmePsp.getMemorySize() / 1048576L) // we need size in MiB
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setMetadata(psp.getSourceItemMetadata() == null ? null
                        : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());

        // Metadata is parsed from the UTF-8 string just stored, so a savepoint without source
        // metadata skips this whole block and keeps NEUTRAL state and an unset policy.
        VmeMetadata metadata = sp.getMetadata() == null ? null : SerializationUtils.getSharedGsonInstance()
                .fromJson(sp.getMetadata(), VmeMetadata.class);
        if (metadata != null) {
            // An explicit expiry date wins and gives PROTECT_UNTIL; without one, the plugin's
            // protected policy is converted as is.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class,
                        metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());

            // When the inherited check matches the migrating repository uuid against this storage
            // vid, the NEUTRAL check state set above is replaced by MIGRATE_PENDING.
            if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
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
                final Nic nic = new Nic()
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
    public SavepointMetadata getSavepointMetadata(Savepoint sp) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Null or empty candidates return an empty list without further work. Only backup-object
     * targets are handled, and any throwable, including the unsupported-target error, is wrapped
     * in SavepointProcessingIntegrationException.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction)
            throws SavepointProcessingIntegrationException {
        try {
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            } else if (targetObject instanceof BackupObject) {
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            } else {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        // Gson returns null for null or empty input, and the fallback of empty metadata then
        // yields null job name, job uuid and migration uuid.
        VmeMetadata md = SerializationUtils.getSharedGsonInstance()
                .fromJson(metadataString, VmeMetadata.class);
        if (md == null) {
            md = new VmeMetadata();
        }

        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        // Each optional field below is copied only when the request sets it, so a null in the
        // request keeps the stored value.
        VmeMetadata vmeMetadata = readMetadata(request);
        // modify data by new savepoint/job info, if any
        if (request.getJobUuid() != null) {
            vmeMetadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            vmeMetadata.setJobName(request.getJobName());
        }
        if(request.getJobScheduleName() != null) {
            vmeMetadata.setJobScheduleName(request.getJobScheduleName());
        }
        if(request.getCopied() != null) {
            vmeMetadata.setCopied(request.getCopied());
        }
        if(request.getUseJobRetention() != null) {
            vmeMetadata.setUseJobRetention(request.getUseJobRetention());
        }
        if (request.getMigratedByFederatedRepositoryUuid() != null) {
            vmeMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
        }
        if (request.getBackupEncryptionInfo() != null) {
            vmeMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        // Unlike the fields above, expiry and protected policy are always overwritten: a request
        // with no expiry clears any stored one.
        vmeMetadata.setExpired(request.getExpired());
        vmeMetadata
                .setProtectedPolicy(DtoHelperService
                        .convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                                request.getProtectedPolicy()));
        // regenerate
        String metadata = SerializationUtils.getSharedGsonInstance()
                .toJson(vmeMetadata);

        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        VmeMetadata vmeMetadata = readMetadata(request);
        // modify old metadata
        if (vmeMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
            vmeMetadata.setExpired(vmeMetadata.getExpired().plus(request.getExtendedExpiredDate()));
        }
        String metadata = SerializationUtils.getSharedGsonInstance()
                .toJson(vmeMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        VmeMetadata vmeMetadata = readMetadata(request);
        // modify old metadata
        if (request.getBackupEncryptionInfo() != null) {
            vmeMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        String metadata = SerializationUtils.getSharedGsonInstance()
                .toJson(vmeMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Non-empty original metadata on the request wins over the savepoint's current metadata; when
     * the chosen string is null, an empty metadata object is returned instead of parsing.
     */
    private VmeMetadata readMetadata(final EditSavepointMetadataRequest request) {
        // get original metadata by provided savepoint or current savepoint metadata, if no metadata provided
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        if (metadataString == null) {
            return new VmeMetadata();
        }
        return SerializationUtils.getSharedGsonInstance()
                .fromJson(metadataString, VmeMetadata.class);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint psp) {
        return null;
    }
}
