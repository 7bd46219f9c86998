package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.model.Hierarchical;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A fixed group of physical machines by platform (PhysicalConstants.LINUX_GROUP, WINDOWS_GROUP,
 * AIX_GROUP). Groups are the roots of the physical inventory tree and are always accessible.
 */
@Entity(name = "PhysicalMachineGroup")
@Table(name = "physical_MachineGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachineGroup implements Hierarchical {

    @Id
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Transient
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    /**
     * A stored name wins; otherwise the platform name for the group id.
     */
    @Override
    public String getName() {
        return name != null ? name : PhysicalUtils.getMachineGroupName(id);
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition.isNormal();
    }
}
