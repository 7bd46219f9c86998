package com.company.product.services.hypervisor.model;

import jakarta.persistence.MappedSuperclass;

import java.util.Objects;

/**
 * A discovery item state row that is equal to another of its type with the same values, and prints them.
 */
@MappedSuperclass
public abstract class AbstractValueDiscoveryItemStateInfo<T extends AbstractValueDiscoveryItemStateInfo<T>>
        extends AbstractDiscoveryItemStateInfo<T> {

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof AbstractValueDiscoveryItemStateInfo<?> other && getClass() == other.getClass()
                && Objects.equals(getId(), other.getId())
                && Objects.equals(getStatus(), other.getStatus())
                && Objects.equals(getState(), other.getState())
                && Objects.equals(getChangeStatus(), other.getChangeStatus())
                && Objects.equals(getProgress(), other.getProgress())
                && Objects.equals(getAlert(), other.getAlert());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getStatus(), getState(), getChangeStatus(), getProgress(), getAlert());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + getId() + ", status=" + getStatus() + ", state=" + getState()
                + ", changeStatus=" + getChangeStatus() + ", progress=" + getProgress() + ", alert=" + getAlert() + ")";
    }
}
