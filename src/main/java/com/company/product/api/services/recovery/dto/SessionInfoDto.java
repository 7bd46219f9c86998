package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An open recovery session.
 */
@Getter
@AllArgsConstructor
public class SessionInfoDto {

    private final String uuid;
    private final TYPE type;
    private final String savepointUuid;
    private final Long durationSeconds;
    private final TargetInfoDto targetInfo;

    public enum TYPE {
        FLR,
        AGENT,
        DISK_MOUNT,
        VIRTUAL_MOUNT
    }
}
