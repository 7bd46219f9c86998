package com.company.product.services.deploy.core.model;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A package installed before the product: its file, the exit codes of its installer that count
 * as success, and whether its failure may be ignored.
 */
@Getter
@AllArgsConstructor
public class Dependency {
    private final File file;
    private final int[] successOn;
    private final boolean optional;
}
