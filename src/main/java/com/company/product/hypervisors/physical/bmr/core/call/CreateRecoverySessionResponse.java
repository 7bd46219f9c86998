package com.company.product.hypervisors.physical.bmr.core.call;

import lombok.Getter;

/**
 * The session created, or the reason none could be: an incompatible transporter on the booted
 * machine is reported here rather than thrown.
 */
@Getter
public class CreateRecoverySessionResponse {

    private final String sessionUuid;
    private final boolean incompatibleTransporter;
    private final String message;

    public CreateRecoverySessionResponse(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        this.incompatibleTransporter = false;
        this.message = null;
    }

    public CreateRecoverySessionResponse(boolean incompatibleTransporter, String message) {
        this.sessionUuid = null;
        this.incompatibleTransporter = incompatibleTransporter;
        this.message = message;
    }
}
