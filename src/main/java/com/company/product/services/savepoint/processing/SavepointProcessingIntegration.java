package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collection;
import java.util.List;

/**
 * Per-plugin hooks that wrap plugin savepoints into Savepoint entities and describe, edit and
 * remove them.
 */
public interface SavepointProcessingIntegration {

    Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) throws BackupServiceException;
    void updateSavepoint(Savepoint savepoint, AbstractPluginSavepoint psp);

    Savepoint wrapTapeSavepoint(TapeCartridge tapeCartridge, AbstractPluginSavepoint psp);

    SavepointMetadata getSavepointMetadata(Savepoint sp) throws SavepointProcessingIntegrationException;

    /**
     * Removes the given savepoints of the target object.
     *
     * @return list of removed plugin savepoint UUIDs
     *
     * @throws SavepointProcessingIntegrationException
     */
    Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction)
            throws SavepointProcessingIntegrationException;

    /**
     * The default checks the listener only before and after the removal, so the removal itself is
     * not interrupted. A null listener turns off both checks.
     */
    default Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction,
            StopListener stopListener) throws SavepointProcessingIntegrationException {
        assertNotStopped(stopListener);
        Collection<String> removed = removeSavepoints(targetObject, candidates, removeAction);
        assertNotStopped(stopListener);
        return removed;
    }

    /**
     * Private interface helper, so implementing classes cannot call it and need their own copy.
     */
    private static void assertNotStopped(StopListener stopListener) throws SavepointProcessingIntegrationException {
        if (stopListener != null && stopListener.isStopped()) {
            throw new SavepointProcessingIntegrationException("Savepoint removal was stopped.");
        }
    }

    GetMetadataInfoResponse getMetadataInfo(String uuid, BackupObject.SOURCE_TYPE sourceType);

    byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE backupObjectType);
    byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType);
    byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType);

    List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint);
    /**
     * Returns null, not an empty list, unless overridden, so callers must check for null.
     */
    default List<String> getChildBackupObjectUuidsFromSavepoint(Savepoint savepoint) {
        return null;
    }
    /**
     * Returns null, not an empty list, unless overridden.
     */
    default List<String> getChildSavepointUuidsFromSavepoint(Savepoint savepoint) {
        return null;
    }

    String getSavepointColumnName(String key);

    String getStatisticsFromJson(AbstractPluginSavepoint savepoint);

    /**
     * @return <code>true</code> If {@link Savepoint#name} should reflect the latest savepoint name; <code>false</code>
     *         if {@link Savepoint#name} shall not be updated.
     */
    boolean useLatestSavepointNameAsBackupObjectName();

    /**
     * The plugin can declare whether source supports the savepoint protection policy. By default all sources supports them.
     * @param sourceVid VID of source where saved object lives.
     * @return true if the source supports the savepoint protection policy
     */
    default boolean supportsSavepointProtectionPolicy(String sourceVid) {
        return true;
    }
}
