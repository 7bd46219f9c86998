package com.company.product.api.services.recovery.call;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to mount disks.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MountDisksRequestDto {

    private boolean checkAllPartitionsMounted;
    private boolean skipHandleResponse;
    private boolean skipNotify;
    private boolean async;
    private String[] selectedDisks;
    private String diskMountSession;
    private String agentSession;
    private MalwareDetectionDto malwareDetectionDto;
    private String malwareDetectionFailedReason;
}
