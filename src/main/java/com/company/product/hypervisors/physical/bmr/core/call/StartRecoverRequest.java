package com.company.product.hypervisors.physical.bmr.core.call;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts the recovery of a session: the backup and recovery point to restore and where each source
 * disk goes on the booted machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartRecoverRequest {

    private String sessionUuid;
    private String backupObjectVid;
    private String savepointVid;
    /**
     * Source disk identifier to the target disk of the booted machine.
     */
    private Map<String, String> disksMapping;
}
