/*
 * Persists one support bundle request and its outcome as a row of the SupportBundles table, with
 * its collection errors kept as owned child rows. The entity records the lifecycle state, whether
 * the bundle has been dismissed, how widely each kind of data is collected, how the result is
 * delivered, and the produced file name and size. Every setter except setId returns the same
 * instance, so a new bundle can be filled in one chained expression. isFileReadyForDownload is the
 * only derived value, and it combines the state with the presence of a file name.
 */
package com.company.product.services.support.bundle.model;

import com.company.product.services.core.model.Identifiable;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the private fields directly, so the getters and
 * setters play no part in loading or saving and may hold logic without affecting persistence; the
 * read-write second-level cache keeps cached copies consistent with updates made through
 * Hibernate.
 */
@Entity
@Table(name = "SupportBundles")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SupportBundle implements Identifiable {

    /**
     * Used inside the SQL ordering clause of the errors collection, so it must stay the name of
     * the key column of the error rows.
     */
    public static final String ID_COLUMN = "id";

    public enum STATE {
        QUEUED, RUNNING, FAILED, READY, SENDING, CANCELLING
    }
    
    public enum DISMISS_STATE {
        NEW,
        DISMISSED
    }

    /**
     * The four collection scope enums below share the same constants but are separate types, so a
     * value of one cannot be assigned to a field of another without converting by name.
     */
    public enum DATABASE_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    public enum LOG_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    public enum SUBSYSTEM_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    /**
     * System information has no per-tenant scope, only NONE or ALL.
     */
    public enum SYSTEM_INFO_COLLECTION_TARGET {
        NONE,
        ALL
    }

    /**
     * Stored in a nullable column, unlike the other enum fields, so getCollectSupportOption may
     * return null.
     */
    public enum COLLECT_SUPPORT_OPTION {
        ALL,
        TIME_RANGE
    }

    public enum TARGET {
        NONE, EMAIL, AUTO, CALL_HOME_SCHEDULED, USER_SCHEDULED
    }

    @Override
    public String getName() {
        return name;
    }
    
    public SupportBundle setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained; the id is normally produced
     * by the database identity column on insert.
     */
    public void setId(Long id) {
        this.id = id;
    }
    @Override
    public String getUuid() {
        return uuid;
    }
    
    public SupportBundle setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
    
    public STATE getState() {
        return state;
    }
    
    public SupportBundle setState(STATE state) {
        this.state = state;
        return this;
    }
    
    public String getBackEmail() {
        return backEmail;
    }
    
    public SupportBundle setBackEmail(String backEmail) {
        this.backEmail = backEmail;
        return this;
    }

    public String getTargetEmail() {
        return targetEmail;
    }

    public SupportBundle setTargetEmail(String targetEmail) {
        this.targetEmail = targetEmail;
        return this;
    }

    public String getFilename() {
        return filename;
    }
    
    public SupportBundle setFilename(String filename) {
        this.filename = filename;
        return this;
    }
    
    public String getDescription() {
        return description;
    }
    
    public SupportBundle setDescription(String description) {
        this.description = description;
        return this;
    }
    
    public DateTime getAdded() {
        return added;
    }
    
    public SupportBundle setAdded(DateTime added) {
        this.added = added;
        return this;
    }
    
    public Long getSize() {
        return size;
    }
    
    public SupportBundle setSize(Long size) {
        this.size = size;
        return this;
    }

    public TARGET getTarget() {
        return target;
    }

    public SupportBundle setTarget(TARGET target) {
        this.target = target;
        return this;
    }

    public Boolean getSent() {
        return sent;
    }

    public SupportBundle setSent(Boolean sent) {
        this.sent = sent;
        return this;
    }

    /**
     * Returns the managed list itself, so an added element is saved as a new error row on flush
     * through the cascade, and a removed one has its row deleted because orphan removal is
     * enabled.
     */
    public List<SupportBundleError> getErrors() {
        return errors;
    }

    public SupportBundle setErrors(List<SupportBundleError> errors) {
        this.errors = errors;
        return this;
    }

    public String getDisconnectedRemoteTenantUuids() {
        return disconnectedRemoteTenantUuids;
    }

    public SupportBundle setDisconnectedRemoteTenantUuids(
            String disconnectedRemoteTenantUuids) {
        this.disconnectedRemoteTenantUuids = disconnectedRemoteTenantUuids;
        return this;
    }

    public DISMISS_STATE getDismissState() {
        return dismissState;
    }
    
    public SupportBundle setDismissState(DISMISS_STATE dismissState) {
        this.dismissState = dismissState;
        return this;
    }

    public String getApiClientInfo() {
        return apiClientInfo;
    }
    
    public SupportBundle setApiClientInfo(String apiClientInfo) {
        this.apiClientInfo = apiClientInfo;
        return this;
    }

    /**
     * Ready means the state is neither RUNNING nor QUEUED and a non-empty file name is set. For
     * example, FAILED with filename b.zip gives true and READY with an empty filename gives false.
     * A null state counts as finished because equals against null is false, so only the filename
     * decides. SENDING and CANCELLING also count as ready once a file name exists.
     */
    public boolean isFileReadyForDownload() {
        boolean correctState = !STATE.RUNNING.equals(getState()) && !STATE.QUEUED
                .equals(getState());
        boolean fileCreated = (getFilename() != null && !getFilename().isEmpty());

        return correctState && fileCreated;
    }

    public DATABASE_COLLECTION_TARGET getDatabaseCollectionTarget() {
        return databaseCollectionTarget;
    }

    public SupportBundle setDatabaseCollectionTarget(
            DATABASE_COLLECTION_TARGET databaseCollectionTarget) {
        this.databaseCollectionTarget = databaseCollectionTarget;
        return this;
    }

    public LOG_COLLECTION_TARGET getLogCollectionTarget() {
        return logCollectionTarget;
    }

    public SupportBundle setLogCollectionTarget(
            LOG_COLLECTION_TARGET logCollectionTarget) {
        this.logCollectionTarget = logCollectionTarget;
        return this;
    }

    public SUBSYSTEM_COLLECTION_TARGET getSubsystemCollectionTarget() {
        return subsystemCollectionTarget;
    }

    public SupportBundle setSubsystemCollectionTarget(
            SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget) {
        this.subsystemCollectionTarget = subsystemCollectionTarget;
        return this;
    }

    public REPOSITORY_METADATA_COLLECTION_TARGET getRepositoryMetadataCollectionTarget() {
        return repositoryMetadataCollectionTarget;
    }

    public SupportBundle setRepositoryMetadataCollectionTarget(
            REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget) {
        this.repositoryMetadataCollectionTarget = repositoryMetadataCollectionTarget;
        return this;
    }

    public SYSTEM_INFO_COLLECTION_TARGET getSystemInfoCollectionTarget() {
        return systemInfoCollectionTarget;
    }

    public SupportBundle setSystemInfoCollectionTarget(
            SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget) {
        this.systemInfoCollectionTarget = systemInfoCollectionTarget;
        return this;
    }

    public COLLECT_SUPPORT_OPTION getCollectSupportOption() {
        return collectSupportOption;
    }

    public SupportBundle setCollectSupportOption(
            COLLECT_SUPPORT_OPTION collectSupportOption) {
        this.collectSupportOption = collectSupportOption;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public SupportBundle setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public SupportBundle setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    /**
     * Assigned by the database identity column when the row is inserted, so it is null on a new
     * instance until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Declared as a non-null column, like state, dismissState, target, the five collection scopes,
     * description and sent, so each of these must be set before the bundle is saved.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "DismissState", nullable = false)
    private DISMISS_STATE dismissState;

    @Basic
    @Column(name = "Filename", nullable = true)
    private String filename;

    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;
    
    @Basic
    @Column(name = "Target", nullable = false)
    private TARGET target;

    @Basic
    @Column(name = "DatabaseCollectionTarget", nullable = false)
    private DATABASE_COLLECTION_TARGET databaseCollectionTarget;

    @Basic
    @Column(name = "LogCollectionTarget", nullable = false)
    private LOG_COLLECTION_TARGET logCollectionTarget;

    @Basic
    @Column(name = "SubsystemCollectionTarget", nullable = false)
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget;

    @Basic
    @Column(name = "RepositoryMetadataCollectionTarget", nullable = false)
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget;

    @Basic
    @Column(name = "SystemInfoCollectionTarget", nullable = false)
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget;
    
    @Basic
    @Column(name = "BackEmail", nullable = true)
    private String backEmail;

    @Basic
    @Column(name = "TargetEmail", nullable = true)
    private String targetEmail;

    /**
     * TEXT column, so its length is not held to a varchar size, and unlike apiClientInfo it may
     * not be null.
     */
    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "TEXT")
    private String description;

    @Basic
    @Column(name = "ApiClientInfo", nullable = true, columnDefinition = "TEXT")
    private String apiClientInfo;

    /**
     * Unidirectional one-to-many: the non-null foreign key SupportBundleId lives on the error
     * rows, so each error is saved as part of a bundle. Errors load eagerly with the bundle,
     * sorted by id ascending, and persist, merge and delete cascade to them.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = {CascadeType.ALL}, orphanRemoval = true)
    @JoinColumn(name = "SupportBundleId", nullable = false)
    @OrderBy(clause = ID_COLUMN + " ASC")
    private List<SupportBundleError> errors;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * A Boolean wrapper over a non-null column, so getSent can still return null on an unsaved
     * instance; the open API service reads it with Boolean.TRUE.equals.
     */
    @Basic
    @Column(name = "Sent", nullable = false)
    private Boolean sent;

    @Basic
    @Column(name = "CollectSupportOption", nullable = true)
    private COLLECT_SUPPORT_OPTION collectSupportOption;

    @Column(name = "StartDate", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startDate;

    @Column(name = "EndDate", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime endDate;

    /**
     * Holds the remote tenant identifiers as one TEXT value; its separator or format is decided by
     * whatever code writes it.
     */
    @Basic()
    @Column(name = "DisconnectedRemoteTenantUuids", nullable = true, columnDefinition = "TEXT")
    private String disconnectedRemoteTenantUuids;
}
