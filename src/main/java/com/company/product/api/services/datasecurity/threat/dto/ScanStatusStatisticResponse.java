package com.company.product.api.services.datasecurity.threat.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScanStatusStatisticResponse {

    private int scannedCount;
    private int notScannedCount;
}
