package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;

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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An Amazon machine image of a region. Replicas of EC2 instances are stored as AMIs tagged with the
 * replica uuid; their recovery points are the savepoints.
 */
@Entity
@Table(name = "aws_Amis")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Ami implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem>, HasSavepoints, VirtualMachine {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "AmiId", nullable = false)
    private String amiId;

    @Basic
    @Column(name = "VirtualizationType")
    private String virtualizationType;

    @Basic
    @Column(name = "OriginInstanceId")
    private String originInstanceId;

    @Basic
    @Column(name = "ReplicaUuid")
    private String replicaUuid;

    @Basic
    @Column(name = "size")
    private Long size;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "aws_AmiSavepoints",
            joinColumns = @JoinColumn(name = "AmiId"),
            inverseJoinColumns = @JoinColumn(name = "SavepointId"))
    @OrderBy("created")
    private List<Savepoint> savepoints;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * NORMAL for a replica AMI, FAILOVER once an instance was launched from it by a failover.
     */
    @Basic
    @Column(name = "ReplicationState")
    private REPLICATION_STATE replicationState;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The savepoints are ordered by creation, so the last one is the newest.
     */
    @Override
    public Savepoint getLastSavepoint() {
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.getLast();
    }

    @Override
    public String getLastSavepointUuid() {
        Savepoint last = getLastSavepoint();
        return last == null ? null : last.getUuid();
    }

    /**
     * Recovery points of AMIs carry their root volume.
     */
    @Override
    public boolean supportsRootDisk() {
        return true;
    }

    /**
     * An image never runs, so it is always powered off.
     */
    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return VmSummaryProvider.POWER_STATE.OFF;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return region;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && region != null && region.isAccessible();
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.AWS;
    }

    @Override
    public VirtualHost getHost() {
        return null;
    }

    @Override
    public List<? extends VmVirtualDisk> getVirtualDisks() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends VmVirtualNic> getVirtualNics() {
        return Collections.emptyList();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        return Collections.singleton(new LicensedUnitIdentifier(CommonConstants.HvType.AWS, AwsConstants.TYPE.AWS_AMI.name(), amiId,
                getName(), InventoryTypeService.toVid(this)));
    }

    /**
     * The AWS image id, e.g. ami-0123456789abcdef0.
     */
    @Override
    public String getPluginIdentifier() {
        return amiId;
    }

    /**
     * An image has no addresses.
     */
    @Override
    public List<String> getIpAddresses() {
        return Collections.emptyList();
    }

    @Override
    public OS_TYPE getOsType() {
        return OS_TYPE.UNKNOWN;
    }

    @Override
    public boolean isWindowsPlatform() {
        return false;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    /**
     * An AMI made by a replication job carries the uuid of its replica.
     */
    @Override
    public boolean isReplica() {
        return replicaUuid != null;
    }

    @Override
    public boolean isPoweredOn() {
        return false;
    }

    @Override
    public Boolean getCbtEnabled() {
        return Boolean.FALSE;
    }

    @Override
    public boolean supportsCbt() {
        return false;
    }

    @Override
    public Collection<String> getStorages() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getNetworks() {
        return Collections.emptyList();
    }

    @Override
    public String getSubType() {
        return virtualizationType;
    }

    /**
     * The size of the image in KB.
     */
    @Override
    public Long getCapacityKb() {
        return size == null ? null : size / 1024;
    }

    @Override
    public Long getAllocatedKb() {
        return getCapacityKb();
    }

    @Override
    public String toString() {
        return "Ami{name='" + name + "', amiId='" + amiId + "'}";
    }
}
