package com.company.product.hypervisors.office365.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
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
 * Maps Microsoft 365 plugin savepoints to Savepoint and edits their metadata, which an item backup
 * keeps as the JSON of the Microsoft 365 metadata.
 */
@Component
public class Office365SavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // A Microsoft 365 savepoint has nothing that changes after it is made.
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * A Microsoft 365 savepoint has no disks and no NICs; storageVid is used for the migration check.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(new ArrayList<>())
                .setVirtualNics(new ArrayList<>())
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());

        // An expiry date takes precedence and forces PROTECT_UNTIL; without one only KEEP_FOREVER
        // is copied.
        Office365Metadata metadata = sp.getMetadata() == null ? null
                : SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), Office365Metadata.class);
        if (metadata != null) {
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setScheduleName(metadata.getJobScheduleName());
        }
        return sp;
    }

    /**
     * A Microsoft 365 savepoint carries no metadata of a machine (no CPU architecture), so callers
     * leave it out.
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
        Office365Metadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
        if (md == null) {
            md = new Office365Metadata();
        }
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, null);
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        Office365Metadata metadata = readMetadata(request);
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
        if (request.getUseJobRetention() != null) {
            metadata.setUseJobRetention(request.getUseJobRetention());
        }
        if (request.getBackupEncryptionInfo() != null) {
            metadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        metadata.setExpired(request.getExpired());
        metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        Office365Metadata metadata = readMetadata(request);
        // A savepoint without an expiry date stays without one.
        if (metadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
            metadata.setExpired(metadata.getExpired().plus(request.getExtendedExpiredDate()));
        }
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        Office365Metadata metadata = readMetadata(request);
        if (request.getBackupEncryptionInfo() != null) {
            metadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Non-empty original metadata is preferred over the savepoint's current metadata; none gives
     * fresh metadata.
     */
    private static Office365Metadata readMetadata(EditSavepointMetadataRequest request) {
        String metadataString = StringUtils.isEmpty(request.getOriginalSavepointMetadata()) ? request.getSavepoint().getMetadata()
                : request.getOriginalSavepointMetadata();
        return metadataString == null ? new Office365Metadata()
                : SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        // A Microsoft 365 item backup has no child backup objects.
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // Savepoint has no column of Microsoft 365 savepoints.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }
}
