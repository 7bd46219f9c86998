package com.company.product.api.services.datasecurity.threat.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ThreatStatisticDto {

    private int infectedCount;
    private int noThreatDetectedCount;
    private int cleanCount;
    private int totalIssues;
    private int notScannedCount;
    private List<String> eventRelatedVid1;
}
