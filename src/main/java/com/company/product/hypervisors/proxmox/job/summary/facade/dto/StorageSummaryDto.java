package com.company.product.hypervisors.proxmox.job.summary.facade.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Chained setters return this, so a summary can be filled in one expression.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class StorageSummaryDto {
    private Long size;
    private Long free;
    private String location;
}
