/*
 * Holds one backup repository's runtime state as a JPA entity in the BackupRepositoryStateInfo
 * table: status, lifecycle state, pending change, progress, attach, consistency and license flags,
 * the detach reason, interruption flags, federated lock, import flags and an optional alert.
 * Callers change it through setters that return the same instance, so updates chain. updateItem
 * copies another instance's values into this managed row and keeps its id. cloneInstance builds a
 * new, unsaved copy. The nested enums classify the status, the pending change, the detach reason
 * and the federated lock, and their static helpers group related values.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The entity name BrStateInfo, not the class name, is what JPQL queries must use. The Hibernate
 * second-level cache holds rows with read-write concurrency.
 */
@Entity(name = "BrStateInfo")
@Table(name = "BackupRepositoryStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo {

    /**
     * IDENTITY generation means the database assigns the id on insert, so it stays null until the
     * entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Most columns below are non-nullable but have no field initializer, so a new instance must
     * have them set before it is persisted.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    @Basic
    @Column(name = "IsAttached", nullable = false)
    private Boolean isAttached;

    @Basic
    @Column(name = "IsConsistent", nullable = false)
    private Boolean isConsistent;

    @Basic
    @Column(name = "Licensed", nullable = false)
    private Boolean licensed;

    @Basic
    @Column(name = "DetachReason", nullable = true)
    private DETACH_REASON detachReason;

    /**
     * Cascade ALL with orphanRemoval ties the alert's lifecycle to this row: replacing or clearing
     * it through setAlert deletes the old alert when the session flushes. LAZY fetch means
     * getAlert may load it from the database, which needs an open session.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    @Basic
    @Column(name = "InterruptSpaceReclaim", nullable = false)
    private Boolean interruptSpaceReclaim;

    @Basic
    @Column(name = "SpaceReclaimInterrupted", nullable = false)
    private Boolean spaceReclaimInterrupted;

    @Basic
    @Column(name = "MaintenanceInterrupted", nullable = false)
    private Boolean maintenanceInterrupted;

    @Basic
    @Column(name = "FederatedMaintenanceInterrupted", nullable = false)
    private Boolean federatedMaintenanceInterrupted;

    /**
     * Neither updateItem nor cloneInstance copies this value, so it survives updates and is null
     * on clones.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "AttachRetryCount", nullable = false)
    private Integer attachRetryCount;

    @Basic
    @Column(name = "FederatedRepositoryState", nullable = false)
    private FEDERATED_REPOSITORY_STATE federatedRepositoryState;

    @Basic
    @Column(name = "FederatedRepositoryStateReason")
    private FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason;

    /**
     * This and the next two Boolean flags start as false so their non-null columns are filled even
     * when no setter runs.
     */
    @Basic
    @Column(name = "ImportStorageClassNotMatch", nullable = false)
    private Boolean importStorageClassNotMatch = false;

    @Basic
    @Column(name = "ImportApprovalPending", nullable = false)
    private Boolean importApprovalPending = false;

    @Basic
    @Column(name = "ImportKeepForeverCount")
    private Integer importKeepForeverCount;

    @Basic
    @Column(name = "OutOfSpace", nullable = false)
    private Boolean outOfSpace = false;

    /**
     * The pending change recorded for the repository. hasChanges counts every value except NONE,
     * including IMPORT_PENDING.
     */
    public static enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        // Not create but import
        IMPORT_PENDING,
        RECREATE_PENDING;

        public boolean hasChanges() {
            return NONE != this;
        }

        /**
         * A recreate counts as a pending create, so code that branches on this treats
         * CREATE_PENDING and RECREATE_PENDING alike.
         */
        public boolean createIsPending() {
            return CREATE_PENDING == this || RECREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }

        public boolean importIsPending() {
            return IMPORT_PENDING == this;
        }
    }

    public static enum STATUS {
        NONE,
        UPDATING,
        SELF_HEALING,
        SPACE_RECLAIM,
        VERIFY_BACKUPS,
        STOPPING_SELF_HEALING,
        STOPPING_SPACE_RECLAIM,
        STOPPING_VERIFY_BACKUPS,
        REPAIRING,
        MIGRATING;

        /**
         * Comparing from the constant side means a null status returns false rather than throwing.
         */
        public static boolean shouldBeContinuedAfterRestart(final STATUS status) {
            return UPDATING.equals(status) || SPACE_RECLAIM.equals(status);
        }

        /**
         * Returns every value except NONE, in declaration order.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(new STATUS[]{
                    UPDATING,
                    SELF_HEALING,
                    SPACE_RECLAIM,
                    VERIFY_BACKUPS,
                    STOPPING_SELF_HEALING,
                    STOPPING_SPACE_RECLAIM,
                    STOPPING_VERIFY_BACKUPS,
                    REPAIRING,
                    MIGRATING});
        }
    }

    public static enum DETACH_REASON {
        USER,
        AUTO,
        TENANT_DISABLE,
        SCHEDULED,
        SELF_HEAL,
        VERIFICATION,
        SPACE_RECLAIM,
        EXPORT_SYSTEM,
        POWER_OFF_TRANSPORTER,
        SWITCH_DATABASE,
        ENTER_MAINTENANCE;

        /**
         * Only three of the eleven reasons count as maintenance: SELF_HEAL, VERIFICATION and
         * SPACE_RECLAIM.
         */
        public static List<DETACH_REASON> getMaintenanceReasons() {
            return CollectionUtils.arl(new DETACH_REASON[]{SELF_HEAL, VERIFICATION, SPACE_RECLAIM});
        }
    }

    public enum FEDERATED_REPOSITORY_STATE {
        NONE, // No federated state.
        LOCKED
    }

    public enum FEDERATED_REPOSITORY_STATE_REASON {
        USER,
        AUTO
    }

    public Alert getAlert() {
        return alert;
    }

    public StateInfo setAlert(final Alert alert) {
        this.alert = alert;
        return this;
    }

    /**
     * Copies the other instance's fields into this one without touching id, alert, masterTenantVid
     * or importStorageClassNotMatch. A managed entity can therefore take new values and keep its
     * identity and its alert. Null Boolean and Integer values are copied as they are, except
     * outOfSpace, which setOutOfSpace turns into false.
     */
    public void updateItem(final StateInfo stateInfo) {
        setAttached(stateInfo.isAttached)
            .setChangeStatus(stateInfo.changeStatus)
            .setConsistent(stateInfo.isConsistent)
            .setDetachReason(stateInfo.detachReason)
            .setInterruptSpaceReclaim(stateInfo.interruptSpaceReclaim)
            .setLicensed(stateInfo.licensed)
            .setMaintenanceInterrupted(stateInfo.maintenanceInterrupted)
            .setFederatedMaintenanceInterrupted(stateInfo.federatedMaintenanceInterrupted)
            .setProgress(stateInfo.progress)
            .setSpaceReclaimInterrupted(stateInfo.spaceReclaimInterrupted)
            .setState(stateInfo.state)
            .setStatus(stateInfo.status)
            .setAttachRetryCount(stateInfo.attachRetryCount)
            .setFederatedRepositoryState(stateInfo.federatedRepositoryState)
            .setFederatedRepositoryStateReason(stateInfo.federatedRepositoryStateReason)
            .setImportApprovalPending(stateInfo.importApprovalPending)
            .setImportKeepForeverCount(stateInfo.importKeepForeverCount)
            .setOutOfSpace(stateInfo.outOfSpace);
    }

    public Boolean getAttached() {
        return isAttached;
    }

    public StateInfo setAttached(final Boolean attached) {
        isAttached = attached;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public StateInfo setProgress(final Integer progress) {
        this.progress = progress;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public STATUS getStatus() {
        return status;
    }

    public StateInfo setStatus(final STATUS status) {
        this.status = status;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public StateInfo setState(final Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public CHANGE_STATUS getChangeStatus() {
        return changeStatus;
    }

    public StateInfo setChangeStatus(final CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    public DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public StateInfo setDetachReason(final DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }

    public Boolean getConsistent() {
        return isConsistent;
    }

    public StateInfo setConsistent(final Boolean consistent) {
        isConsistent = consistent;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public StateInfo setInterruptSpaceReclaim(final Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }

    public Boolean getSpaceReclaimInterrupted() {
        return spaceReclaimInterrupted;
    }

    public StateInfo setSpaceReclaimInterrupted(final Boolean spaceReclaimInterrupted) {
        this.spaceReclaimInterrupted = spaceReclaimInterrupted;
        return this;
    }

    public Boolean getMaintenanceInterrupted() {
        return maintenanceInterrupted;
    }

    public StateInfo setMaintenanceInterrupted(final Boolean maintenanceInterrupted) {
        this.maintenanceInterrupted = maintenanceInterrupted;
        return this;
    }

    public Boolean getFederatedMaintenanceInterrupted() {
        return federatedMaintenanceInterrupted;
    }

    public StateInfo setFederatedMaintenanceInterrupted(final Boolean federatedMaintenanceInterrupted) {
        this.federatedMaintenanceInterrupted = federatedMaintenanceInterrupted;
        return this;
    }

    public Boolean getLicensed() {
        return licensed;
    }

    public StateInfo setLicensed(final Boolean licensed) {
        this.licensed = licensed;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public StateInfo setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public Integer getAttachRetryCount() {
        return attachRetryCount;
    }

    public StateInfo setAttachRetryCount(final Integer attachRetryCount) {
        this.attachRetryCount = attachRetryCount;
        return this;
    }

    /**
     * Sets the counter to zero, for example after a successful attach, so later retries count from
     * the start.
     */
    public StateInfo resetAttachRetryCount() {
        this.attachRetryCount = 0;
        return this;
    }

    public FEDERATED_REPOSITORY_STATE getFederatedRepositoryState() {
        return federatedRepositoryState;
    }

    public StateInfo setFederatedRepositoryState(
            final FEDERATED_REPOSITORY_STATE federatedRepositoryState) {
        this.federatedRepositoryState = federatedRepositoryState;
        return this;
    }

    public FEDERATED_REPOSITORY_STATE_REASON getFederatedRepositoryStateReason() {
        return federatedRepositoryStateReason;
    }

    public StateInfo setFederatedRepositoryStateReason(
            final FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason) {
        this.federatedRepositoryStateReason = federatedRepositoryStateReason;
        return this;
    }

    public Boolean getImportStorageClassNotMatch() {
        return importStorageClassNotMatch;
    }

    public StateInfo setImportStorageClassNotMatch(final Boolean importStorageClassNotMatch) {
        this.importStorageClassNotMatch = importStorageClassNotMatch;
        return this;
    }

    public Boolean getImportApprovalPending() {
        return importApprovalPending;
    }

    public StateInfo setImportApprovalPending(final Boolean importApprovalPending) {
        this.importApprovalPending = importApprovalPending;
        return this;
    }

    public Boolean getOutOfSpace() {
        return outOfSpace;
    }

    public StateInfo setOutOfSpace(final Boolean outOfSpace) {
        // Boolean.TRUE.equals maps both null and false to false, so the non-null OutOfSpace column
        // never receives null.
        this.outOfSpace = Boolean.TRUE.equals(outOfSpace);
        return this;
    }

    public Integer getImportKeepForeverCount() {
        return importKeepForeverCount;
    }

    public StateInfo setImportKeepForeverCount(final Integer importKeepForeverCount) {
        this.importKeepForeverCount = importKeepForeverCount;
        return this;
    }

    /**
     * A missing reason counts as user-initiated. A null reason gives true, USER gives true, and
     * AUTO or SCHEDULED give false.
     */
    public boolean isDetachedByUser() {
        return this.detachReason == null || DETACH_REASON.USER.equals(detachReason);
    }

    /**
     * interruptSpaceReclaim is unboxed by &&, so it must be non-null here or a
     * NullPointerException is thrown. The result is true only while a reclaim is running or
     * stopping, e.g. flag true with SPACE_RECLAIM gives true, but flag true with UPDATING gives
     * false.
     */
    public boolean canBeInterrupted() {
        return interruptSpaceReclaim &&
                (STATUS.SPACE_RECLAIM.equals(status) || STATUS.STOPPING_SPACE_RECLAIM.equals(status));
    }

    /**
     * The copy has a null id, alert and masterTenantVid. Persisting it inserts a new row rather
     * than updating this one. Unlike updateItem, it does carry over importStorageClassNotMatch.
     */
    public StateInfo cloneInstance() {
        return new StateInfo()
                .setAttached(isAttached)
                .setChangeStatus(changeStatus)
                .setConsistent(isConsistent)
                .setDetachReason(detachReason)
                .setInterruptSpaceReclaim(interruptSpaceReclaim)
                .setLicensed(licensed)
                .setMaintenanceInterrupted(maintenanceInterrupted)
                .setFederatedMaintenanceInterrupted(federatedMaintenanceInterrupted)
                .setProgress(progress)
                .setSpaceReclaimInterrupted(spaceReclaimInterrupted)
                .setState(state)
                .setStatus(status)
                .setAttachRetryCount(attachRetryCount)
                .setFederatedRepositoryState(federatedRepositoryState)
                .setFederatedRepositoryStateReason(federatedRepositoryStateReason)
                .setImportStorageClassNotMatch(importStorageClassNotMatch)
                .setImportApprovalPending(importApprovalPending)
                .setImportKeepForeverCount(importKeepForeverCount)
                .setOutOfSpace(outOfSpace);
    }
}
