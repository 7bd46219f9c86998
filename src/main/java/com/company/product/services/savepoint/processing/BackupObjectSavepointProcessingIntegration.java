package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The integration of the items of no hypervisor ({@link CommonConstants.HvType#NONE}): a backup object
 * keeps its savepoints in the column backupObjectSavepointId. No plugin savepoint belongs to this type,
 * so the plugin-savepoint hooks are not supported; the savepoints of a backup object are wrapped and
 * edited by the integration of its own hypervisor type.
 */
@Component
public class BackupObjectSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Override
    public String getSavepointColumnName(String itemVid) {
        // Only backup objects have savepoints among the items of no hypervisor.
        if (!InventoryTypeService.isBackup(itemVid)) {
            throw new FeatureNotSupportedException();
        }
        return "backupObjectSavepointId";
    }

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void updateSavepoint(Savepoint savepoint, AbstractPluginSavepoint psp) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge tapeCartridge, AbstractPluginSavepoint psp) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint sp) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String uuid, BackupObject.SOURCE_TYPE sourceType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE backupObjectType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        throw new FeatureNotSupportedException();
    }
}
