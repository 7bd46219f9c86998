package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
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
 * An EC2 instance of a region, with its placement, network and volumes.
 */
@Entity
@Table(name = "aws_Ec2Instances")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Ec2Instance implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem>, VirtualMachine {

    /**
     * The instance state; the value is the name AWS gives it.
     */
    public enum STATE {
        PENDING("pending"),
        RUNNING("running"),
        SHUTTING_DOWN("shutting-down"),
        TERMINATED("terminated"),
        STOPPING("stopping"),
        STOPPED("stopped");

        private final String value;

        STATE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The state with the given AWS name, or null for an unknown one.
         */
        public static STATE getByValue(String value) {
            for (STATE state : values()) {
                if (state.value.equals(value)) {
                    return state;
                }
            }
            return null;
        }
    }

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

    /**
     * The value of the instance's "Name" tag.
     */
    @Basic
    @Column(name = "NameTag")
    private String nameTag;

    @Basic
    @Column(name = "InstanceId", nullable = false)
    private String instanceId;

    @Basic
    @Column(name = "State")
    private STATE state;

    @Basic
    @Column(name = "PublicDns")
    private String publicDns;

    @Basic
    @Column(name = "PublicIp")
    private String publicIp;

    @Basic
    @Column(name = "PrivateIp")
    private String privateIp;

    @Basic
    @Column(name = "KeyPairName")
    private String keyPairName;

    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "InstanceType")
    private String instanceType;

    @Basic
    @Column(name = "VirtualizationType")
    private String virtualizationType;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "aws_Ec2InstanceIpAddresses", joinColumns = @JoinColumn(name = "Ec2InstanceId"))
    @Column(name = "IpAddress")
    private List<String> ipAddresses;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "AvailabilityZoneId")
    private AvailabilityZone availabilityZone;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SubnetId")
    private Subnet subnet;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "aws_Ec2InstanceSecurityGroups",
            joinColumns = @JoinColumn(name = "Ec2InstanceId"),
            inverseJoinColumns = @JoinColumn(name = "SecurityGroupId"))
    private List<SecurityGroup> securityGroups;

    @OneToMany(mappedBy = "ec2Instance", fetch = FetchType.LAZY)
    private List<Volume> volumes;

    @OneToMany(mappedBy = "ec2Instance", fetch = FetchType.LAZY)
    private List<NetworkInterface> networkInterfaces;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "aws_Ec2InstanceTags",
            joinColumns = @JoinColumn(name = "Ec2InstanceId"),
            inverseJoinColumns = @JoinColumn(name = "TagId"))
    private List<Tag> tags;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Set on the instance that a failover launched, so it is told apart from its source.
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
     * The storage size of the instance in KB.
     */
    public Long getCapacityKb() {
        return size == null ? null : size / 1024;
    }

    /**
     * True when one of the instance's volumes is its root volume.
     */
    public boolean hasRootDisk() {
        return volumes != null && volumes.stream().anyMatch(v -> Boolean.TRUE.equals(v.getIsRoot()));
    }

    public boolean isRunning() {
        return STATE.RUNNING == state;
    }

    public boolean isStopped() {
        return STATE.STOPPED == state;
    }

    /**
     * The known addresses of the instance: public first, then private, each once.
     */
    public List<String> collectIpAddresses() {
        List<String> result = new ArrayList<>();
        for (String ip : new String[] {publicIp, privateIp}) {
            if (ip != null && !ip.isEmpty() && !result.contains(ip)) {
                result.add(ip);
            }
        }
        return result;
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

    /**
     * EC2 instances run on no host that the product knows.
     */
    @Override
    public VirtualHost getHost() {
        return null;
    }

    /**
     * The disks of an instance are its EBS volumes.
     */
    @Override
    public List<? extends VmVirtualDisk> getVirtualDisks() {
        return volumes == null ? Collections.emptyList() : volumes;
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
        return Collections.singleton(new LicensedUnitIdentifier(CommonConstants.HvType.AWS, AwsConstants.TYPE.AWS_EC2INSTANCE.name(),
                instanceId, getName(), InventoryTypeService.toVid(this)));
    }

    /**
     * The AWS instance id, e.g. i-0123456789abcdef0.
     */
    @Override
    public String getPluginIdentifier() {
        return instanceId;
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

    @Override
    public boolean isReplica() {
        return false;
    }

    @Override
    public boolean isPoweredOn() {
        return isRunning();
    }

    /**
     * EC2 offers no changed block tracking to the product.
     */
    @Override
    public Boolean getCbtEnabled() {
        return Boolean.FALSE;
    }

    @Override
    public boolean supportsCbt() {
        return false;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        if (STATE.RUNNING == state) {
            return VmSummaryProvider.POWER_STATE.ON;
        }
        if (STATE.STOPPED == state) {
            return VmSummaryProvider.POWER_STATE.OFF;
        }
        return VmSummaryProvider.POWER_STATE.UNKNOWN;
    }

    /**
     * The names of the instance's volumes.
     */
    @Override
    public Collection<String> getStorages() {
        List<String> storages = new ArrayList<>();
        if (volumes != null) {
            for (Volume volume : volumes) {
                storages.add(volume.getName());
            }
        }
        return storages;
    }

    /**
     * The subnet of the instance, when it has one.
     */
    @Override
    public Collection<String> getNetworks() {
        return subnet == null ? Collections.emptyList() : Collections.singletonList(subnet.getName());
    }

    @Override
    public String getSubType() {
        return instanceType;
    }

    @Override
    public Long getAllocatedKb() {
        return getCapacityKb();
    }

    /**
     * Backups of an instance are kept with its backup objects, not on the instance.
     */
    @Override
    public List<Savepoint> getSavepoints() {
        return Collections.emptyList();
    }

    @Override
    public Savepoint getLastSavepoint() {
        return null;
    }

    @Override
    public String getLastSavepointUuid() {
        return null;
    }

    @Override
    public String toString() {
        return "Ec2Instance{name='" + name + "', instanceId='" + instanceId + "'}";
    }
}
