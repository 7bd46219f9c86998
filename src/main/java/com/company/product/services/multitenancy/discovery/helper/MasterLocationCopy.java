package com.company.product.services.multitenancy.discovery.helper;

import lombok.Getter;

/**
 * A snapshot of the location of a master tenant repository, taken in the master tenant and
 * applied to the tenant's copy of the repository. A disabled copy means the repository has no
 * location.
 */
@Getter
public final class MasterLocationCopy {

    private final boolean enabled;
    private final double latitude;
    private final double longitude;
    private final Long masterLocationId;
    private final String name;
    private final String address;
    private final String type;

    private MasterLocationCopy(boolean enabled, double latitude, double longitude, Long masterLocationId, String name,
            String address, String type) {
        this.enabled = enabled;
        this.latitude = latitude;
        this.longitude = longitude;
        this.masterLocationId = masterLocationId;
        this.name = name;
        this.address = address;
        this.type = type;
    }

    public static MasterLocationCopy disabled() {
        return new MasterLocationCopy(false, 0d, 0d, null, null, null, null);
    }

    public static MasterLocationCopy enabled(double latitude, double longitude, Long masterLocationId, String name,
            String address, String type) {
        return new MasterLocationCopy(true, latitude, longitude, masterLocationId, name, address, type);
    }
}
