package com.company.product.services.rts.rts.core.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How a recovery through a recovery agent ended: failed or not, why, and whether it was cut
 * short. A default response is a success.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class RecoveryResponse {

    private boolean failed;
    private String reason;
    /**
     * True when the recovery stopped because the recovery server went away.
     */
    private boolean interrupted;
    /**
     * What the agent wrote while recovering.
     */
    private String log;

    public RecoveryResponse(boolean failed, String reason) {
        this.failed = failed;
        this.reason = reason;
    }
}
