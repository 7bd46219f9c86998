package com.company.product.services.rts.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An open recovery session: its kind, the savepoint it works on, how long it has been open and
 * the machine it works on, if any.
 */
@Getter
@AllArgsConstructor
public class SessionInfo {

    /**
     * The kinds of recovery session; the names match those of SessionInfoDto.TYPE.
     */
    public enum TYPE {
        AGENT,
        DISK_MOUNT,
        FLR,
        VIRTUAL_MOUNT
    }

    private final String uuid;
    private final TYPE type;
    private final String savepointUuid;
    private final long durationSeconds;
    private final TargetInfo targetInfo;
}
