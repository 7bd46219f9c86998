package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.Path;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The inventory path of the created folder.
 */
@Getter
@AllArgsConstructor
public class CreatePathResponse {

    private final Path path;
}
