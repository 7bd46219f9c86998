package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.ransomware.scanserver.core.dto.AntivirusInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * averagePingTime is boxed, so besides the documented ranges it is null when never set.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TestAntivirusAvailableResponse {
    /**
     * Starts false, and the Lombok accessors are isSuccess() and setSuccess().
     */
    private boolean isSuccess = false;
    private String reason;
    private String agentSessionUuid;
    private AntivirusInfo antivirusInfo;
    /**
     * Return ping time in ms.
     * Negative value means that ping is not supported.
     * 0 mean that host can't be reachable.
     * > 0 return average ping time.
     */
    private Double averagePingTime;
}
