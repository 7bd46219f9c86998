package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The disks a disk mount recovery mounted, and its malware detection settings, as carried by its
 * events.
 */
@Data
@Accessors(chain = true)
public class DiskMountRequestDto {
    private String[] selectedDisks;
    private MalwareDetectionDto malwareDetectionDto;
}
