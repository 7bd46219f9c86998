/*
 * Holds mutable state carried through the steps of a repository migration: the target lock, source
 * and target transporter load responses, migrated savepoints, retry counters and type, excluded
 * targets and the last failed target. Lombok adds getters and chained setters that return this for
 * every field, including the package-private counters. The lists start as null and are created on
 * first add. resetStateForBackupObject clears counters, exclusions and failure data between backup
 * objects. It leaves the lock, the transporter loads, the migrated savepoints, retryType,
 * customState and lastRunRequest untouched.
 */
package com.company.product.services.backup.repository.dto;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.util.lock.model.LockResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@Getter
public class RepositoryMigrationContext {
    private LockResult targetRepositoryLock;
    private AssignTransporterLoadResponse sourceTransporterLoadResponse;
    private AssignTransporterLoadResponse targetTransporterLoadResponse;
    private Long targetLoadTransporterId;
    private List<Savepoint> migratedSavepoint;
    int retryCount = 0;
    int retryFederatedCount = 0;
    private RETRY_TYPE retryType = RETRY_TYPE.NONE;
    /**
     * Null until the first addExcludedRepositoryId call, so readers must handle null as well as
     * empty.
     */
    private List<Long> excludedRepositoryIds = null;
    private byte[] customState = null;
    private RunDataCopyRequest lastRunRequest = null;
    private boolean targetSelectionFailed = false;
    private boolean targetSharesSourceTransporter;
    private Long failedTargetRepositoryId;
    private I18nKey failedTargetRepositoryReason;

    public void clearFailedTarget() {
        this.failedTargetRepositoryId = null;
        this.failedTargetRepositoryReason = null;
    }

    /**
     * Creates the list on first use. The same savepoint can be added more than once.
     */
    public void addMigratedSavepoint(Savepoint savepoint) {
        if (migratedSavepoint == null) {
            migratedSavepoint = new ArrayList<>();
        }
        migratedSavepoint.add(savepoint);
    }

    /**
     * Empties the existing list but keeps the instance, and a null list stays null.
     */
    public void cleanMigratedSavepoint() {
        if (migratedSavepoint != null) {
            migratedSavepoint.clear();
        }
    }

    public void increaseRetry() {
        retryCount++;
    }

    public void increaseRetryFederated() {
        retryFederatedCount++;
    }

    /**
     * Duplicates are ignored, checked by a linear contains scan.
     */
    public void addExcludedRepositoryId(Long id) {
        if (excludedRepositoryIds == null) {
            excludedRepositoryIds = new ArrayList<>();
        }
        if (!excludedRepositoryIds.contains(id)) {
            excludedRepositoryIds.add(id);
        }
    }

    public void resetStateForBackupObject() {
        this.retryCount = 0;
        this.retryFederatedCount = 0;
        this.targetSelectionFailed = false;
        this.clearFailedTarget();
        if (excludedRepositoryIds != null) {
            excludedRepositoryIds.clear();
        }
    }

    /**
     * The transporter id is kept only with a non-null response. For example, (null, 7) stores a
     * null id, so the two fields never disagree.
     */
    public void setTargetTransporterLoad(AssignTransporterLoadResponse response,
                                         Long transporterId) {
        this.targetTransporterLoadResponse = response;
        this.targetLoadTransporterId = response == null ? null : transporterId;
    }

    public void clearTargetTransporterLoad() {
        setTargetTransporterLoad(null, null);
    }

    /**
     * True only for NORMAL, whereas FEDERATED also retries but returns false here.
     */
    public boolean isNormalRetry() {
        return RETRY_TYPE.NORMAL.equals(getRetryType());
    }

    /**
     * Prints savepoint uuids joined by commas. It leaves out locks, load responses, customState
     * and failure details.
     */
    @Override
    public String toString() {
        return "RepositoryMigrationContext{" +
            "retryCount=" + retryCount +
            ", retryFederatedCount=" + retryFederatedCount +
            ", retryType=" + retryType +
            ", excludedRepositoryIds=" + excludedRepositoryIds +
            ", targetLoadTransporterId=" + targetLoadTransporterId +
            ", migratedSavepoint=" + (migratedSavepoint == null ? null :
            migratedSavepoint.stream()
                .map(Savepoint::getUuid)
                .collect(Collectors.joining(", "))) +
            '}';
    }

    public enum RETRY_TYPE {
        NONE,
        NORMAL,
        FEDERATED;

        /**
         * True for both NORMAL and FEDERATED.
         */
        public boolean willRetry() {
            return !NONE.equals(this);
        }

        public boolean willRetryFederated() {
            return FEDERATED.equals(this);
        }
    }
}
