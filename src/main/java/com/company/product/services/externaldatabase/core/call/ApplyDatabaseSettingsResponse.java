package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;

/**
 * Whether the product reached the new database, and why not.
 */
@Getter
public class ApplyDatabaseSettingsResponse {
    private final boolean connected;
    private final String reason;

    private ApplyDatabaseSettingsResponse(boolean connected, String reason) {
        this.connected = connected;
        this.reason = reason;
    }

    public static ApplyDatabaseSettingsResponse succeed() {
        return new ApplyDatabaseSettingsResponse(true, null);
    }

    public static ApplyDatabaseSettingsResponse fail(String reason) {
        return new ApplyDatabaseSettingsResponse(false, reason);
    }
}
