package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A vApp of a VDC, keyed by its uuid; it holds the VMs that are backed up together, and a job takes
 * it as its source item.
 */
@Entity(name = "VcloudVapp")
@Table(name = "vcloud_Vapps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Vapp implements SourceItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VdcId", nullable = false)
    private VirtualDatacenter vdc;

    @OneToMany(mappedBy = "vapp", fetch = FetchType.LAZY)
    private List<VirtualMachine> virtualMachines = new ArrayList<>();

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "OwnerName")
    private String ownerName;

    @Basic
    @Column(name = "IsEnabled")
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsBusy")
    private Boolean isBusy;

    @Basic
    @Column(name = "IsAutoNature")
    private Boolean isAutoNature;

    @Basic
    @Column(name = "IsDeployed")
    private Boolean isDeployed;

    @Basic
    @Column(name = "IsExpired")
    private Boolean isExpired;

    @Basic
    @Column(name = "IsInMaintenanceMode")
    private Boolean isInMaintenanceMode;

    @Basic
    @Column(name = "IsVdcEnabled")
    private Boolean isVdcEnabled;

    @Basic
    @Column(name = "HonorBootOrder")
    private Boolean honorBootOrder;

    @Basic
    @Column(name = "Status")
    private String status;

    @Basic
    @Column(name = "LowestHardwareVersionInVApp")
    private Integer lowestHardwareVersionInVApp;

    @Basic
    @Column(name = "PvdcHighestSupportedHardwareVersion")
    private Integer pvdcHighestSupportedHardwareVersion;

    @Basic
    @Column(name = "DeploymentLeaseInSeconds")
    private Long deploymentLeaseInSeconds;

    @Basic
    @Column(name = "StorageLeaseInSeconds")
    private Long storageLeaseInSeconds;

    @Basic
    @Column(name = "MemoryAllocationMB")
    private Long memoryAllocationMB;

    @Basic
    @Column(name = "PowerState")
    private VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && (getParent() == null || getParent().isAccessible());
    }

    @Override
    public Hierarchical getParent() {
        return vdc;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }
}
