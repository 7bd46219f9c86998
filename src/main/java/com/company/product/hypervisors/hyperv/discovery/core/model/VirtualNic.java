package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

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

/**
 * A network adapter of a Hyper-V VM and the virtual switch it is connected to, if any.
 */
@Entity(name = "HypervVirtualNic")
@Table(name = "hyperv_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualNic implements VmVirtualNic {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The adapter's instance id on the host.
     */
    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Mac", nullable = true)
    private String mac;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Override
    public String getNicIdentifier() {
        return uuid;
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition.isNormal() && installedInVm.isAccessible();
    }
}
