/*
 * Persists one tenant row in the Tenants table and keeps each editable setting twice, as a current
 * value and a pending "Desired" value. applyEditChanges copies every pending value onto its
 * current value, and rollbackEditChanges copies the current values back, so pending edits are
 * thrown away. Both also forward the same step to the tenant's LicenseAllocationInfo. The
 * one-to-one info objects and the labels load with the tenant, while transporter hosts and backup
 * repositories load only when first read. The is… methods work out type, wizard and
 * license-allocation flags from the stored state, and every setter returns this so that calls can
 * chain.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * With field access, Hibernate reads and writes the fields directly, so logic added to getters or
 * setters has no effect on what is persisted. The READ_WRITE second-level cache keeps cached
 * tenants consistent with updates made through Hibernate.
 */
@Entity
@Table(name = "Tenants")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Tenant implements Identifiable {

    /**
     * These property-name constants must equal the Java field names below. TenantFilter passes
     * TYPE_FIELD to getDeclaredField, so renaming the field without changing the constant makes
     * filtering by type throw NoSuchFieldException.
     */
    public static final String UUID_FIELD = "uuid";
    public static final String TYPE_FIELD = "type";
    public static final String REMOTE_TENANT_INFO_FIELD = "remoteTenantInfo";
    public static final String INVENTORY_REFERENCE_FIELD = "tenantInventoryReference";

    /**
     * The database assigns this identity value on insert, so it stays null on an entity that has
     * not been persisted. isNew checks uuid, not this id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is required, yet isNew treats a null or empty uuid as an unsaved tenant, so uuid
     * has to be assigned before the row is written.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;
 
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * nameDesired holds the pending name until applyEditChanges copies it into name. Each other
     * "Desired" field below works the same way with its partner field.
     */
    @Basic
    @Column(name = "NameDesired", nullable = false)
    private String nameDesired;

    /**
     * The link is required and cascades every operation, so this object is saved and removed
     * together with the tenant. applyEditChanges and rollbackEditChanges dereference it without a
     * null check.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "LicenseAllocationInfoId", nullable = false)
    private LicenseAllocationInfo licenseAllocationInfo;

    /**
     * Cascade is SAVE_UPDATE only, so new labels are saved along with the tenant, but deleting a
     * tenant does not delete its labels. SUBSELECT fetching loads the labels of every tenant in
     * the same result with one extra query.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.SAVE_UPDATE})
    @JoinTable(name = "TenantToLabel", joinColumns = {@JoinColumn(name = "Id")})
    @Fetch(FetchMode.SUBSELECT)
    private List<Label> labels;

    /**
     * Although the mapping says nullable, the columnDefinition used for schema generation declares
     * NOT NULL DEFAULT '', so generated schemas reject null here. The same applies to emailDesired
     * and both address columns.
     */
    @Basic
    @Column(name = "Email", nullable = true, columnDefinition = "VARCHAR(2048) NOT NULL DEFAULT ''")
    private String email;

    @Basic
    @Column(name = "EmailDesired", nullable = true, columnDefinition = "VARCHAR(2048) NOT NULL DEFAULT ''")
    private String emailDesired;

    @Basic
    @Column(name = "Phone", nullable = true)
    private String phone;

    @Basic
    @Column(name = "PhoneDesired", nullable = true)
    private String phoneDesired;

    @Basic
    @Column(name = "Website", nullable = true)
    private String website;

    @Basic
    @Column(name = "WebsiteDesired", nullable = true)
    private String websiteDesired;

    @Basic
    @Column(name = "Address", nullable = true, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String address;

    @Basic
    @Column(name = "AddressDesired", nullable = true, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String addressDesired;

    @Basic
    @Column(name = "Logo", nullable = true)
    private String logo;

    @Basic
    @Column(name = "ShowName", nullable = false)
    private Boolean showName;

    @Basic
    @Column(name = "ShowNameDesired", nullable = false)
    private Boolean showNameDesired;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * These six columns carry schema defaults of FALSE, 24 and TRUE, which only apply when a row
     * is written without the column. The current and desired values of each pair share the same
     * default.
     */
    @Basic
    @Column(name = "AllocateLicenseToRemote", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT FALSE")
    private Boolean allocateLicenseToRemote;

    @Basic
    @Column(name = "AllocateLicenseToRemoteDesired", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT FALSE")
    private Boolean allocateLicenseToRemoteDesired;

    @Basic
    @Column(name = "AllocateLicenseRetentionValue", nullable = false, columnDefinition = "INT NOT NULL DEFAULT 24")
    private Integer allocateLicenseRetentionValue;

    @Basic
    @Column(name = "AllocateLicenseRetentionValueDesired", nullable = false, columnDefinition = "INT NOT NULL DEFAULT 24")
    private Integer allocateLicenseRetentionValueDesired;

    @Basic
    @Column(name = "RetentionUnitIsDays", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT TRUE")
    private Boolean retentionUnitIsDays;

    @Basic
    @Column(name = "RetentionUnitIsDaysDesired", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT TRUE")
    private Boolean retentionUnitIsDaysDesired;

    /**
     * State and stats info are required and cascade every operation. TenantFilter reaches into
     * them by their subfields, for example stateInfo.enabled.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StatsInfoId", nullable = false)
    private StatsInfo statsInfo;

    /**
     * The inventory reference and remote tenant info have no nullable=false, so either may be
     * null. isLicenseAllocationUnsupported and isRemoteLicenseAllocationPermitted check
     * remoteTenantInfo for null before use.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "TenantInventoryReferenceId")
    private TenantInventoryReference tenantInventoryReference;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteTenantInfoId")
    private RemoteTenantInfo remoteTenantInfo;

    /**
     * This list is loaded lazily through the TenantToRemoteNode join table, so reading it after
     * the Hibernate session has closed raises a lazy-initialization error. No cascade is declared,
     * so hosts must be persisted separately.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantToRemoteNode",
            joinColumns = {@JoinColumn(name = "TenantId", referencedColumnName = "Id")},
            inverseJoinColumns = {@JoinColumn(name = "RemoteNodeId", referencedColumnName = "Id")}
    )
    private List<TransporterHost> transporterHosts;

    /**
     * Uses the TenantRepositoryReferences join table rather than a foreign key on the repository.
     * Loading is lazy and nothing cascades, the same as for transporterHosts.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantRepositoryReferences",
            joinColumns = {@JoinColumn(name = "TenantId", referencedColumnName = "Id")},
            inverseJoinColumns = {@JoinColumn(name = "BackupRepositoryId", referencedColumnName = "Id")}
    )
    private List<BackupRepository> backupRepositories;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * A null value means the setup wizard has not been completed, which is exactly what
     * isWizardCompleted tests.
     */
    @Column(name = "SetupWizardCompletedAt", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime setupWizardCompletedAt;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public StatsInfo getStatsInfo() {
        return statsInfo;
    }

    public Tenant setStatsInfo(StatsInfo statsInfo) {
        this.statsInfo = statsInfo;
        return this;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public Tenant setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public TenantInventoryReference getTenantInventoryReference() {
        return tenantInventoryReference;
    }

    public Tenant setTenantInventoryReference(TenantInventoryReference tenantInventoryReference) {
        this.tenantInventoryReference = tenantInventoryReference;
        return this;
    }

    public RemoteTenantInfo getRemoteTenantInfo() {
        return remoteTenantInfo;
    }

    public Tenant setRemoteTenantInfo(RemoteTenantInfo remoteTenantInfo) {
        this.remoteTenantInfo = remoteTenantInfo;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Tenant setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Tenant setName(String name) {
        this.name = name;
        return this;
    }

    public LicenseAllocationInfo getLicenseAllocationInfo() {
        return licenseAllocationInfo;
    }

    public Tenant setLicenseAllocationInfo(LicenseAllocationInfo licenseAllocationInfo) {
        this.licenseAllocationInfo = licenseAllocationInfo;
        return this;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public Tenant setLabels(List<Label> labels) {
        this.labels = labels;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Tenant setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public Tenant setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getWebsite() {
        return website;
    }

    public Tenant setWebsite(String website) {
        this.website = website;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public Tenant setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getLogo() {
        return logo;
    }

    public Tenant setLogo(String logo) {
        this.logo = logo;
        return this;
    }

    public Boolean getShowName() {
        return showName;
    }

    public Tenant setShowName(Boolean showName) {
        this.showName = showName;
        return this;
    }

    public List<TransporterHost> getTransporterHosts() {
        return transporterHosts;
    }

    public Tenant setTransporterHosts(List<TransporterHost> transporterHosts) {
        this.transporterHosts = transporterHosts;
        return this;
    }

    public List<BackupRepository> getBackupRepositories() {
        return backupRepositories;
    }

    public Tenant setBackupRepositories(List<BackupRepository> backupRepositories) {
        this.backupRepositories = backupRepositories;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Tenant setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Tenant setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getNameDesired() {
        return nameDesired;
    }

    public Tenant setNameDesired(String nameDesired) {
        this.nameDesired = nameDesired;
        return this;
    }

    public String getEmailDesired() {
        return emailDesired;
    }

    public Tenant setEmailDesired(String emailDesired) {
        this.emailDesired = emailDesired;
        return this;
    }

    public String getPhoneDesired() {
        return phoneDesired;
    }

    public Tenant setPhoneDesired(String phoneDesired) {
        this.phoneDesired = phoneDesired;
        return this;
    }

    public String getWebsiteDesired() {
        return websiteDesired;
    }

    public Tenant setWebsiteDesired(String websiteDesired) {
        this.websiteDesired = websiteDesired;
        return this;
    }

    public String getAddressDesired() {
        return addressDesired;
    }

    public Tenant setAddressDesired(String addressDesired) {
        this.addressDesired = addressDesired;
        return this;
    }

    public Boolean getShowNameDesired() {
        return showNameDesired;
    }

    public Tenant setShowNameDesired(Boolean showNameDesired) {
        this.showNameDesired = showNameDesired;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Tenant setType(TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getSetupWizardCompletedAt() {
        return setupWizardCompletedAt;
    }

    public Tenant setSetupWizardCompletedAt(DateTime setupWizardCompletedAt) {
        this.setupWizardCompletedAt = setupWizardCompletedAt;
        return this;
    }

    public boolean isWizardCompleted() {
        return setupWizardCompletedAt != null;
    }

    public Boolean getAllocateLicenseToRemote() {
        return allocateLicenseToRemote;
    }

    public Tenant setAllocateLicenseToRemote(Boolean allocateLicenseToRemote) {
        this.allocateLicenseToRemote = allocateLicenseToRemote;
        return this;
    }

    public Boolean getAllocateLicenseToRemoteDesired() {
        return allocateLicenseToRemoteDesired;
    }

    public Tenant setAllocateLicenseToRemoteDesired(Boolean allocateLicenseToRemoteDesired) {
        this.allocateLicenseToRemoteDesired = allocateLicenseToRemoteDesired;
        return this;
    }

    public Integer getAllocateLicenseRetentionValue() {
        return allocateLicenseRetentionValue;
    }

    public Tenant setAllocateLicenseRetentionValue(Integer allocateLicenseRetentionValue) {
        this.allocateLicenseRetentionValue = allocateLicenseRetentionValue;
        return this;
    }

    public Integer getAllocateLicenseRetentionValueDesired() {
        return allocateLicenseRetentionValueDesired;
    }

    public Tenant setAllocateLicenseRetentionValueDesired(Integer allocateLicenseRetentionValueDesired) {
        this.allocateLicenseRetentionValueDesired = allocateLicenseRetentionValueDesired;
        return this;
    }

    public Boolean getRetentionUnitIsDays() {
        return retentionUnitIsDays;
    }

    public Tenant setRetentionUnitIsDays(Boolean retentionUnitIsDays) {
        this.retentionUnitIsDays = retentionUnitIsDays;
        return this;
    }

    public Boolean getRetentionUnitIsDaysDesired() {
        return retentionUnitIsDaysDesired;
    }

    public Tenant setRetentionUnitIsDaysDesired(Boolean retentionUnitIsDaysDesired) {
        this.retentionUnitIsDaysDesired = retentionUnitIsDaysDesired;
        return this;
    }

    /**
     * Returns true for a null or "" uuid, whatever the value of id. A tenant loaded with a blank
     * uuid would therefore also count as new.
     */
    public boolean isNew() {
        return uuid == null || uuid.isEmpty();
    }

    public boolean isRemoteTenant() {
        return TYPE.REMOTE_TENANT == type;
    }

    /**
     * Returns true only for a remote tenant whose remote info exists, reports a non-null version,
     * and says it does not support license allocation. A remote tenant with a null version is
     * treated as supported. For example, REMOTE_TENANT with a version and
     * supportsLicenseAllocation() false gives true, and LOCAL_TENANT always gives false.
     */
    public boolean isLicenseAllocationUnsupported() {
        return isRemoteTenant()
                && remoteTenantInfo != null
                && remoteTenantInfo.getVersion() != null
                && !remoteTenantInfo.supportsLicenseAllocation();
    }

    /**
     * Allocation is refused only when the override flag is explicitly FALSE or when
     * isLicenseAllocationUnsupported is true, so a null flag or null remote info counts as
     * permitted. The tenant type is not checked, so a local tenant with no remote info returns
     * true.
     */
    public boolean isRemoteLicenseAllocationPermitted() {
        return (remoteTenantInfo == null
                || !Boolean.FALSE.equals(remoteTenantInfo.getAllowMspLicenseOverride()))
                && !isLicenseAllocationUnsupported();
    }

    public boolean isLocalTenant() {
        return TYPE.LOCAL_TENANT == type;
    }
    /**
     * Copies every desired value onto its current value, including any null. Logo, labels and type
     * have no desired partner and are left unchanged. Only the in-memory entity changes, so the
     * caller still has to save it.
     */
    public Tenant applyEditChanges() {
        setName(getNameDesired())
                .setEmail(getEmailDesired())
                .setPhone(getPhoneDesired())
                .setWebsite(getWebsiteDesired())
                .setAddress(getAddressDesired())
                .setShowName(getShowNameDesired())
                .setAllocateLicenseToRemote(getAllocateLicenseToRemoteDesired())
                .setAllocateLicenseRetentionValue(getAllocateLicenseRetentionValueDesired())
                .setRetentionUnitIsDays(getRetentionUnitIsDaysDesired());
        // Fails with NullPointerException when licenseAllocationInfo is null. The tenant's own
        // fields have already been changed by that point.
        getLicenseAllocationInfo().applyEditChanges();
        return this;
    }

    /**
     * The exact mirror of applyEditChanges: pending values are overwritten by the current ones,
     * discarding unapplied edits.
     */
    public Tenant rollbackEditChanges() {
        setNameDesired(getName())
                .setEmailDesired(getEmail())
                .setPhoneDesired(getPhone())
                .setWebsiteDesired(getWebsite())
                .setAddressDesired(getAddress())
                .setShowNameDesired(getShowName())
                .setAllocateLicenseToRemoteDesired(getAllocateLicenseToRemote())
                .setAllocateLicenseRetentionValueDesired(getAllocateLicenseRetentionValue())
                .setRetentionUnitIsDaysDesired(getRetentionUnitIsDays());
        getLicenseAllocationInfo().rollbackEditChanges();
        return this;
    }


    /**
     * Stored by ordinal, so LOCAL_TENANT is 0 and REMOTE_TENANT is 1. Inserting or reordering
     * constants changes the meaning of existing rows.
     */
    public enum TYPE {
        LOCAL_TENANT,
        REMOTE_TENANT;
    }
}
