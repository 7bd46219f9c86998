/*
 * Maps one row of the TenantLicenses table to a JPA entity that holds license usage and allocation
 * figures, unlimited flags, a license type and limit mode, an update timestamp and a lazy
 * one-to-one link to a Tenant. Hibernate fills and writes the fields directly. Application code
 * builds or changes a record through fluent setters that each assign one field and return the same
 * instance, so calls can be chained in any order. Reads go through Lombok-generated getters. The
 * two string constants name the tenant association and a path through it, for queries built from
 * attribute names.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means the persistence provider reads and writes the private fields itself and does
 * not call the setters below. Renaming a field therefore renames the mapped attribute that queries
 * refer to.
 */
@Entity
@Table(name = "TenantLicenses")
@Access(AccessType.FIELD)
public class TenantLicenses implements TenantDataCollectModel {
    /**
     * Attribute name of the tenant association declared below. It must match that field's name
     * exactly, because with field access the field name is the JPA attribute name.
     */
    public static final String TENANT_FIELD = "tenant";
    /**
     * Dotted path built from the constant above: "tenant" + ".uuid" gives "tenant.uuid", a path
     * that steps through the tenant association to an attribute named uuid.
     */
    public static final String TENANT_UUID_FIELD = TENANT_FIELD + ".uuid";

    /**
     * The database identity column assigns this on insert, so a freshly built instance has a null
     * id until it is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    private Long id;

    /**
     * Every count in this entity is a boxed type in a nullable column, so null (no figure
     * recorded) stays distinct from zero. Getters may return null, so callers must check before
     * unboxing.
     */
    @Basic
    @Column(name = "UsedWorkloads", nullable = true)
    @Getter
    private Integer usedWorkloads;

    @Basic
    @Column(name = "AllocatedWorkloads", nullable = true)
    @Getter
    private Integer allocatedWorkloads;

    @Basic
    @Column(name = "UsedM365Users", nullable = true)
    @Getter
    private Integer usedM365Users;

    @Basic
    @Column(name = "AllocatedM365Users", nullable = true)
    @Getter
    private Integer allocatedM365Users;

    @Basic
    @Column(name = "UsedSockets", nullable = true)
    @Getter
    private Integer usedSockets;

    @Basic
    @Column(name = "UsedVms", nullable = true)
    @Getter
    private Integer usedVms;

    @Basic
    @Column(name = "UsedEC2Instances", nullable = true)
    @Getter
    private Integer usedEC2Instances;

    @Basic
    @Column(name = "UsedPhysicalServers", nullable = true)
    @Getter
    private Integer usedPhysicalServers;

    @Basic
    @Column(name = "UsedPhysicalWorkstations", nullable = true)
    @Getter
    private Integer usedPhysicalWorkstations;

    @Basic
    @Column(name = "UsedOracleDatabases", nullable = true)
    @Getter
    private Integer usedOracleDatabases;

    /**
     * The NAS size figures use Long rather than Integer, which gives them room beyond the Integer
     * limit of about 2.1 billion.
     */
    @Basic
    @Column(name = "UsedTotalNasSize", nullable = true)
    @Getter
    private Long usedTotalNasSize;

    @Column(name = "UsedSocketsForRtr", nullable = true)
    @Getter
    private Integer usedSocketsForRtr;

    @Basic
    @Column(name = "UsedVmsForRtr", nullable = true)
    @Getter
    private Integer usedVmsForRtr;

    @Basic
    @Column(name = "Allocated", nullable = true)
    @Getter
    private Integer allocated;

    @Basic
    @Column(name = "LicenseType", nullable = true)
    @Getter
    private LicensingConstants.TYPE licenseType;

    @Basic
    @Column(name = "AllocatedProtectedVms", nullable = true)
    @Getter
    private Integer allocatedProtectedVms;

    @Basic
    @Column(name = "AllocatedEc2Instances", nullable = true)
    @Getter
    private Integer allocatedEc2Instances;

    @Basic
    @Column(name = "AllocatedPhysicalServers", nullable = true)
    @Getter
    private Integer allocatedPhysicalServers;

    @Basic
    @Column(name = "AllocatedPhysicalWorkstations", nullable = true)
    @Getter
    private Integer allocatedPhysicalWorkstations;

    @Basic
    @Column(name = "AllocatedOracleDatabases", nullable = true)
    @Getter
    private Integer allocatedOracleDatabases;

    @Column(name = "AllocatedTotalNasSize", nullable = true)
    @Getter
    private Long allocatedTotalNasSize;

    @Column(name = "AllocatedTotalNasSizeSubscription", nullable = true)
    @Getter
    private Long allocatedTotalNasSizeSubscription;

    @Basic
    @Column(name = "AllocatedWorkloadsForRtr", nullable = true)
    @Getter
    private Integer allocatedWorkloadsForRtr;

    @Basic
    @Column(name = "AllocatedProtectedVmsForRtr", nullable = true)
    @Getter
    private Integer allocatedProtectedVmsForRtr;

    /**
     * Boolean rather than boolean, so the flag has three states: true, false, and null when
     * nothing was recorded.
     */
    @Column(name = "UnlimitedM365Users", nullable = true)
    @Getter
    private Boolean unlimitedM365Users;

    @Column(name = "UnlimitedNasSizeSubscription", nullable = true)
    @Getter
    private Boolean unlimitedNasSizeSubscription;

    @Basic
    @Column(name = "LicensingLimitMode", nullable = true)
    @Getter
    private LicensingConstants.LIMIT_MODE licensingLimitMode;

    /**
     * This column is read and written through the named custom Hibernate type rather than JPA's
     * default temporal handling. It has no nullable setting, which JPA defaults to true.
     */
    @Column(name = "UpdatedTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime updatedTime;

    /**
     * Lazily fetched, so getTenant may return an uninitialized proxy whose data loads on first
     * access and needs an open persistence session. This entity owns the link through its TenantId
     * foreign key column, which may be null when a record has no tenant.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    @Getter
    private Tenant tenant;

    // License records have no name of their own.
    @Override
    public String getName() {
        // Callers that go through TenantDataCollectModel therefore get null here and must handle
        // it rather than expect text.
        return null;
    }

    /**
     * Each setter below assigns one field without checks and returns this, so a record can be
     * built as new TenantLicenses().setTenant(t).setUsedVms(5), with the calls in any order.
     */
    public TenantLicenses setId(final Long id) {
        this.id = id;
        return this;
    }

    /**
     * Values pass through unchanged, so a negative count, or a used figure above its allocated
     * one, is stored exactly as given.
     */
    public TenantLicenses setUsedWorkloads(final Integer usedWorkloads) {
        this.usedWorkloads = usedWorkloads;
        return this;
    }

    public TenantLicenses setAllocatedWorkloads(final Integer allocatedWorkloads) {
        this.allocatedWorkloads = allocatedWorkloads;
        return this;
    }

    public TenantLicenses setUsedM365Users(final Integer usedM365Users) {
        this.usedM365Users = usedM365Users;
        return this;
    }

    public TenantLicenses setAllocatedM365Users(final Integer allocatedM365Users) {
        this.allocatedM365Users = allocatedM365Users;
        return this;
    }

    public TenantLicenses setUsedSockets(final Integer usedSockets) {
        this.usedSockets = usedSockets;
        return this;
    }

    public TenantLicenses setUsedVms(final Integer usedVms) {
        this.usedVms = usedVms;
        return this;
    }

    public TenantLicenses setUsedEC2Instances(final Integer usedEC2Instances) {
        this.usedEC2Instances = usedEC2Instances;
        return this;
    }

    public TenantLicenses setUsedPhysicalServers(final Integer usedPhysicalServers) {
        this.usedPhysicalServers = usedPhysicalServers;
        return this;
    }

    public TenantLicenses setUsedPhysicalWorkstations(final Integer usedPhysicalWorkstations) {
        this.usedPhysicalWorkstations = usedPhysicalWorkstations;
        return this;
    }

    public TenantLicenses setUsedOracleDatabases(final Integer usedOracleDatabases) {
        this.usedOracleDatabases = usedOracleDatabases;
        return this;
    }

    public TenantLicenses setUsedTotalNasSize(final Long usedTotalNasSize) {
        this.usedTotalNasSize = usedTotalNasSize;
        return this;
    }

    public TenantLicenses setUsedSocketsForRtr(final Integer usedSocketsForRtr) {
        this.usedSocketsForRtr = usedSocketsForRtr;
        return this;
    }

    public TenantLicenses setUsedVmsForRtr(final Integer usedVmsForRtr) {
        this.usedVmsForRtr = usedVmsForRtr;
        return this;
    }

    public TenantLicenses setAllocated(final Integer allocated) {
        this.allocated = allocated;
        return this;
    }

    public TenantLicenses setLicenseType(final LicensingConstants.TYPE licenseType) {
        this.licenseType = licenseType;
        return this;
    }

    public TenantLicenses setAllocatedProtectedVms(final Integer allocatedProtectedVms) {
        this.allocatedProtectedVms = allocatedProtectedVms;
        return this;
    }

    public TenantLicenses setAllocatedEc2Instances(final Integer allocatedEc2Instances) {
        this.allocatedEc2Instances = allocatedEc2Instances;
        return this;
    }

    public TenantLicenses setAllocatedPhysicalServers(final Integer allocatedPhysicalServers) {
        this.allocatedPhysicalServers = allocatedPhysicalServers;
        return this;
    }

    public TenantLicenses setAllocatedPhysicalWorkstations(final Integer allocatedPhysicalWorkstations) {
        this.allocatedPhysicalWorkstations = allocatedPhysicalWorkstations;
        return this;
    }

    public TenantLicenses setAllocatedOracleDatabases(final Integer allocatedOracleDatabases) {
        this.allocatedOracleDatabases = allocatedOracleDatabases;
        return this;
    }

    public TenantLicenses setAllocatedTotalNasSize(final Long allocatedTotalNasSize) {
        this.allocatedTotalNasSize = allocatedTotalNasSize;
        return this;
    }

    public TenantLicenses setAllocatedTotalNasSizeSubscription(final Long allocatedTotalNasSizeSubscription) {
        this.allocatedTotalNasSizeSubscription = allocatedTotalNasSizeSubscription;
        return this;
    }

    public TenantLicenses setAllocatedWorkloadsForRtr(final Integer allocatedWorkloadsForRtr) {
        this.allocatedWorkloadsForRtr = allocatedWorkloadsForRtr;
        return this;
    }

    public TenantLicenses setAllocatedProtectedVmsForRtr(final Integer allocatedProtectedVmsForRtr) {
        this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
        return this;
    }

    public TenantLicenses setUnlimitedM365Users(final Boolean unlimitedM365Users) {
        this.unlimitedM365Users = unlimitedM365Users;
        return this;
    }

    public TenantLicenses setUnlimitedNasSizeSubscription(final Boolean unlimitedNasSizeSubscription) {
        this.unlimitedNasSizeSubscription = unlimitedNasSizeSubscription;
        return this;
    }

    public TenantLicenses setLicensingLimitMode(final LicensingConstants.LIMIT_MODE licensingLimitMode) {
        this.licensingLimitMode = licensingLimitMode;
        return this;
    }

    /**
     * No setter stamps this time on its own. Code that updates the counts must also set it if the
     * timestamp is to reflect the change.
     */
    public TenantLicenses setUpdatedTime(final DateTime updatedTime) {
        this.updatedTime = updatedTime;
        return this;
    }

    /**
     * Only this entity's field is changed here, and because the foreign key column sits on this
     * entity, this value decides the stored TenantId.
     */
    public TenantLicenses setTenant(final Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    @Override
    public String toString() {
        // Lists every mapped field in declaration order and shows null values as the text null.
        // Appending tenant calls its toString, which on a lazy proxy touches the association and
        // so needs an open session.
        return "TenantLicenses{" +
                "id=" + id +
                ", usedWorkloads=" + usedWorkloads +
                ", allocatedWorkloads=" + allocatedWorkloads +
                ", usedM365Users=" + usedM365Users +
                ", allocatedM365Users=" + allocatedM365Users +
                ", usedSockets=" + usedSockets +
                ", usedVms=" + usedVms +
                ", usedEC2Instances=" + usedEC2Instances +
                ", usedPhysicalServers=" + usedPhysicalServers +
                ", usedPhysicalWorkstations=" + usedPhysicalWorkstations +
                ", usedOracleDatabases=" + usedOracleDatabases +
                ", usedTotalNasSize=" + usedTotalNasSize +
                ", usedSocketsForRtr=" + usedSocketsForRtr +
                ", usedVmsForRtr=" + usedVmsForRtr +
                ", allocated=" + allocated +
                ", licenseType=" + licenseType +
                ", allocatedProtectedVms=" + allocatedProtectedVms +
                ", allocatedEc2Instances=" + allocatedEc2Instances +
                ", allocatedPhysicalServers=" + allocatedPhysicalServers +
                ", allocatedPhysicalWorkstations=" + allocatedPhysicalWorkstations +
                ", allocatedOracleDatabases=" + allocatedOracleDatabases +
                ", allocatedTotalNasSize=" + allocatedTotalNasSize +
                ", allocatedTotalNasSizeSubscription=" + allocatedTotalNasSizeSubscription +
                ", allocatedWorkloadsForRtr=" + allocatedWorkloadsForRtr +
                ", allocatedProtectedVmsForRtr=" + allocatedProtectedVmsForRtr +
                ", unlimitedM365Users=" + unlimitedM365Users +
                ", unlimitedNasSizeSubscription=" + unlimitedNasSizeSubscription +
                ", licensingLimitMode=" + licensingLimitMode +
                ", updatedTime=" + updatedTime +
                ", tenant=" + tenant +
                '}';
    }
}
