package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Identifies one unit that a licence counts (a host, a VM, a physical machine ...). Two
 * identifiers are equal when hypervisor type, unit type and identifier are equal; the name and vid
 * only describe the unit.
 */
@Getter
public class LicensedUnitIdentifier {

    private final CommonConstants.HvType hvType;
    private final String type;
    private final String identifier;
    /**
     * The name of the unit; the licensing integration refreshes it from the inventory.
     */
    @Setter
    private String resourceName;
    /**
     * The vid of the inventory item that the unit stands for.
     */
    private final String description;

    public LicensedUnitIdentifier(CommonConstants.HvType hvType, String type, String identifier, String resourceName,
            String vid) {
        this.hvType = hvType;
        this.type = type;
        this.identifier = identifier;
        this.resourceName = resourceName;
        this.description = vid;
    }

    /**
     * The vids of the items the unit protects: the item it stands for.
     */
    public Set<String> getProtectedVids() {
        return description == null ? Collections.emptySet() : Collections.singleton(description);
    }

    /**
     * A uuid derived from hypervisor type, unit type and identifier, so the same unit always gets
     * the same uuid.
     */
    public String toUuid() {
        return UUID.nameUUIDFromBytes((hvType + ":" + type + ":" + identifier).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LicensedUnitIdentifier)) {
            return false;
        }
        LicensedUnitIdentifier that = (LicensedUnitIdentifier) o;
        return hvType == that.hvType && Objects.equals(type, that.type) && Objects.equals(identifier, that.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hvType, type, identifier);
    }

    @Override
    public String toString() {
        return hvType + "/" + type + "/" + identifier;
    }
}
