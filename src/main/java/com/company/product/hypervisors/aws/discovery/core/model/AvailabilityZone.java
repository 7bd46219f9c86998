package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * An availability zone inside a region.
 */
@Entity
@Table(name = "aws_AvailabilityZones")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class AvailabilityZone implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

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
     * The zone state as AWS reports it, e.g. "available".
     */
    @Basic
    @Column(name = "State")
    private String state;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    /**
     * NORMAL for a zone stored without one (the emulated discovery stores its zone so).
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition = CONDITION.NORMAL;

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
        return region;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && getParent() != null && getParent().isAccessible();
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    @Override
    public String toString() {
        return "AvailabilityZone{name='" + name + "', uuid='" + uuid + "'}";
    }
}
