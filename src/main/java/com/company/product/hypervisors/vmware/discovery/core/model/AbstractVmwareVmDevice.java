package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The columns and rules shared by the device entities of a VM (disks and NICs); each names its own entity and table
 * and adds its own columns. The setters return the entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Accessors(chain = true)
public abstract class AbstractVmwareVmDevice<T extends AbstractVmwareVmDevice<T>>
        implements Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Required; the VM owns its disks and NICs and deletes them with itself.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setUpdated(DateTime updated) {
        this.updated = updated;
        return self();
    }

    public T setInstalledInVm(VirtualMachine installedInVm) {
        this.installedInVm = installedInVm;
        return self();
    }

    public T setIdentifier(Integer identifier) {
        this.identifier = identifier;
        return self();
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

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String getMasterTenantVid() {
        return installedInVm.getMasterTenantVid();
    }

    /**
     * The device key vSphere gives the device within its VM.
     */
    @Basic
    @Column(name = "Identifier", nullable = false)
    private Integer identifier;
}
