package com.company.product.services.hypervisor.core.call;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The transporters that a discovery item's assignment depends on, by their master tenant vids.
 */
@Getter
@AllArgsConstructor
public class ListTransporterHostResponse {
    private final List<String> transporterHostVids;
}
