package com.company.product.services.msptenantdata.tenantstatistic.core.model;

import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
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
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * What the MSP collected about a tenant for its overview: error and warning counts and the worst
 * status (as an order) of its jobs, transporters, repositories and inventory, and the storage of
 * its repositories (bytes; allocated means the share the MSP gave the tenant).
 */
@Entity
@Table(name = "TenantStatistics")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantStatistics implements TenantDataCollectModel {

    public static final String TENANT_FIELD = "tenant";
    public static final String TENANT_UUID_FIELD = TENANT_FIELD + ".uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    @Column(name = "TenantStatusOrder")
    private Integer tenantStatusOrder;

    @Column(name = "JobErrorCount")
    private Integer jobErrorCount;

    @Column(name = "JobWarningCount")
    private Integer jobWarningCount;

    @Column(name = "JobStatusOrder")
    private Integer jobStatusOrder;

    @Column(name = "TransporterErrorCount")
    private Integer transporterErrorCount;

    @Column(name = "TransporterWarningCount")
    private Integer transporterWarningCount;

    @Column(name = "TransporterStatusOrder")
    private Integer transporterStatusOrder;

    @Column(name = "RepositoryErrorCount")
    private Integer repositoryErrorCount;

    @Column(name = "RepositoryWarningCount")
    private Integer repositoryWarningCount;

    @Column(name = "RepositoryStatusOrder")
    private Integer repositoryStatusOrder;

    @Column(name = "InventoryErrorCount")
    private Integer inventoryErrorCount;

    @Column(name = "InventoryWarningCount")
    private Integer inventoryWarningCount;

    @Column(name = "InventoryStatusOrder")
    private Integer inventoryStatusOrder;

    @Column(name = "TenantErrorCount")
    private Integer tenantErrorCount;

    @Column(name = "TenantWarningCount")
    private Integer tenantWarningCount;

    @Column(name = "RepositoryCount")
    private Integer repositoryCount;

    @Column(name = "LocalCloudRepositoryCount")
    private Integer localCloudRepositoryCount;

    @Column(name = "RepositoryAllocatedUsedStorage")
    private Long repositoryAllocatedUsedStorage;

    @Column(name = "RepositoryUsedStorage")
    private Long repositoryUsedStorage;

    @Column(name = "RepositoryAllocatedAvailableStorage")
    private Long repositoryAllocatedAvailableStorage;

    @Column(name = "RepositoryAvailableStorage")
    private Long repositoryAvailableStorage;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * When data was last collected from the tenant.
     */
    @Column(name = "LastDataUpdated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastDataUpdated;

    @Override
    public String getName() {
        return tenant != null ? tenant.getName() : null;
    }
}
