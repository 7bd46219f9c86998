package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;

import lombok.Getter;

/**
 * The transporter that reads the backup for a bare metal recovery, with the load booked on it and
 * the locks taken on the backup's resources; both must be released when the recovery ends.
 */
@Getter
public class SelectAndLockTransportersResponse {

    private final boolean success;
    private final TransporterHost sourceTransporter;
    private final Long loadRequestId;
    private final LockContainer lockContainer;
    private final String reason;

    private SelectAndLockTransportersResponse(boolean success, TransporterHost sourceTransporter, Long loadRequestId,
                                              LockContainer lockContainer, String reason) {
        this.success = success;
        this.sourceTransporter = sourceTransporter;
        this.loadRequestId = loadRequestId;
        this.lockContainer = lockContainer;
        this.reason = reason;
    }

    public static SelectAndLockTransportersResponse success(TransporterHost sourceTransporter, Long loadRequestId, LockContainer lockContainer) {
        return new SelectAndLockTransportersResponse(true, sourceTransporter, loadRequestId, lockContainer, null);
    }

    /**
     * What was taken before the failure is kept, so that the caller can still release it.
     */
    public static SelectAndLockTransportersResponse fail(String reason, Long loadRequestId, LockContainer lockContainer) {
        return new SelectAndLockTransportersResponse(false, null, loadRequestId, lockContainer, reason);
    }
}
