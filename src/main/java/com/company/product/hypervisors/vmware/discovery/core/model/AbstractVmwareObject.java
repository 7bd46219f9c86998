package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The columns and rules shared by the vSphere inventory object entities; each names its own entity and table and
 * adds its own columns and parent. The setters return the entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Accessors(chain = true)
public abstract class AbstractVmwareObject<T extends AbstractVmwareObject<T>> implements Hierarchical {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    protected Long id;

    /**
     * The managed object id vSphere gives the item, unique within its vCenter or host.
     */
    @Basic
    @Column(name = "MorId", nullable = false)
    protected String morId;

    @Basic
    @Column(name = "Uuid", nullable = false)
    protected String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    protected String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    protected Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Basic
    @Column(name = "MasterTenantVid")
    protected String masterTenantVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    protected DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    protected DateTime updated;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setMorId(String morId) {
        this.morId = morId;
        return self();
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;
        return self();
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return self();
    }

    public T setAdded(DateTime added) {
        this.added = added;
        return self();
    }

    public T setUpdated(DateTime updated) {
        this.updated = updated;
        return self();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only when this item and the chain above it are.
        return condition.isNormal() && (getParent() == null || getParent().isAccessible());
    }
}
