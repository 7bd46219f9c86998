package com.company.product.services.transporter.storage.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A package that must be installed before another one: its file under the package folder, the
 * exit codes of its installer that count as success, and whether it may be missing.
 */
@Getter
@AllArgsConstructor
public class DependencyInfo {
    private final String fileName;
    private final int[] successOn;
    private final boolean optional;

    public static DependencyInfo dependsOn(String fileName, int[] successOn, boolean optional) {
        return new DependencyInfo(fileName, successOn, optional);
    }
}
