/*
 * Tallies threats per scan outcome in four long counters, each starting at zero, with chained
 * Lombok setters.
 */
package com.company.product.services.datasecurity.threat.mining.dto;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Setter
@Accessors(chain = true)
public class ThreatStatisticDto {
    private long infectedCount;
    private long noThreatDetectedCount;
    private long cleanCount;
    private long notScannedCount;
}
