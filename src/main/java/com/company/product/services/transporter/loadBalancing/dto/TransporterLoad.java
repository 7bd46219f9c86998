package com.company.product.services.transporter.loadBalancing.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Summary of the load on a transporter: units taken, units waited for and capacity.
 */
@Getter
@AllArgsConstructor
public class TransporterLoad {
    private final int totalLoad;
    private final int pendingLoad;
    private final int capacity;
}
