/*
 * Mount result: a failure flag defaulting to false, reason and log text, volumes, and the mount
 * session id.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MountDiskResponse {

    private boolean isFailed = false;
    private String reason;
    private List<String> volumes;
    private String log;
    private String diskMountSessionUuid;
}
