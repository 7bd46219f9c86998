package com.company.product.services.util.lock.model;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Objects;

import lombok.Getter;

/**
 * Who holds a lock: a display name, the vid of the owning entity when there is one, and the user
 * that took it.
 */
@Getter
public class LockOwner {

    private final String name;
    /**
     * The id of the owning entity, or null for an owner named only.
     */
    private final Long id;
    private final String ownerVid;
    private final Long userId;

    private LockOwner(String name, Long id, String ownerVid, Long userId) {
        this.name = name;
        this.id = id;
        this.ownerVid = ownerVid;
        this.userId = userId;
    }

    public static LockOwner create(String name) {
        return new LockOwner(name, null, null, currentUserId());
    }

    public static LockOwner create(Identifiable owner) {
        return new LockOwner(owner.getName(), owner.getId(), InventoryTypeService.toVid(owner), currentUserId());
    }

    private static Long currentUserId() {
        return BasicAccountInfo.createEvenIfEmpty().getUserId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LockOwner)) {
            return false;
        }
        LockOwner other = (LockOwner) o;
        return Objects.equals(name, other.name) && Objects.equals(ownerVid, other.ownerVid) && Objects.equals(userId, other.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, ownerVid, userId);
    }

    @Override
    public String toString() {
        return ownerVid == null ? String.valueOf(name) : name + " (" + ownerVid + ")";
    }
}
