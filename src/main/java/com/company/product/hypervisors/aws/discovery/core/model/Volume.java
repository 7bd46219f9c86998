package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An EBS volume attached to an EC2 instance.
 */
@Entity
@Table(name = "aws_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Volume implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem>, VmVirtualDisk {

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
    @Column(name = "VolumeId", nullable = false)
    private String volumeId;

    @Basic
    @Column(name = "SizeInGb")
    private Long sizeInGb;

    @Basic
    @Column(name = "Device")
    private String device;

    @Basic
    @Column(name = "IsRoot")
    private Boolean isRoot;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "Ec2InstanceId", nullable = false)
    private Ec2Instance ec2Instance;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return ec2Instance;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && getParent() != null && getParent().isAccessible();
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getEc2Instance().getDiscoveryItem();
    }

    /**
     * A volume is a disk of its instance, named by its volume id.
     */
    @Override
    public String getDiskIdentifier() {
        return volumeId;
    }

    @Override
    public Long getCapacityInKb() {
        return sizeInGb == null ? null : sizeInGb * 1024L * 1024L;
    }

    /**
     * EBS volumes are reported by their size only.
     */
    @Override
    public Long getAllocatedInKb() {
        return getCapacityInKb();
    }

    @Override
    public boolean isValid() {
        return volumeId != null;
    }

    @Override
    public String toString() {
        return "Volume{name='" + name + "', uuid='" + uuid + "'}";
    }
}
