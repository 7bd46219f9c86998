package com.company.product.api.services.ransomware.run.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RansomwareScanRunRequest {

    private List<ShortBackupObjectDto> backupObjects;
    private Integer clientTimeOffsetToUtc;
    private Long scanServerId;
    private Integer scanTimeout;
}
