package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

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
 * A VM of a vApp as its vCenter reports it, keyed by its managed object id.
 */
@Entity(name = "VcloudVirtualMachine")
@Table(name = "vcloud_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachine implements SourceItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VappId", nullable = false)
    private Vapp vapp;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ConfigLocationId")
    private Datastore configLocation;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageProfileId")
    private VdcStorageProfile storageProfile;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId")
    private Host host;

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<VirtualDisk> virtualDisks = new ArrayList<>();

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    @Basic
    @Column(name = "VcloudUuid")
    private String vcloudUuid;

    @Basic
    @Column(name = "Template")
    private Boolean template;

    @Basic
    @Column(name = "Supported")
    private Boolean supported;

    @Basic
    @Column(name = "CbtEnabled")
    private Boolean cbtEnabled;

    @Basic
    @Column(name = "PowerState")
    private VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    /**
     * Memory in megabytes.
     */
    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "HwVersion")
    private Long hwVersion;

    @Basic
    @Column(name = "Flags")
    private Long flags;

    /**
     * Size of all disks in bytes.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "GuestId")
    private String guestId;

    @Basic
    @Column(name = "IsReplica")
    private Boolean isReplica;

    @Basic
    @Column(name = "Deployed")
    private Boolean deployed;

    @Basic
    @Column(name = "Status")
    private String status;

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
    public String getUuid() {
        return instanceUuid;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    /**
     * The instance UUID identifies the VM within its vCenter.
     */
    public String getPluginIdentifier() {
        return instanceUuid;
    }

    /**
     * The discovery item of the vApp that holds the VM.
     */
    public VcloudDiscoveryItem getDiscoveryItem() {
        return vapp == null ? null : vapp.getDiscoveryItem();
    }

    /**
     * The vCenter that runs the VM: that of its host, else that of its vApp's VDC.
     */
    public VirtualCenter getVirtualCenter() {
        if (host != null && host.getVirtualCenter() != null) {
            return host.getVirtualCenter();
        }
        if (vapp != null && vapp.getVdc() != null) {
            return vapp.getVdc().getVirtualCenter();
        }
        return null;
    }

    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON == powerState;
    }

    @Override
    public Hierarchical getParent() {
        return vapp;
    }
}
