package com.company.product.services.transporter.storage.call;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The package file and the files of its dependencies, in installation order.
 */
@Getter
@AllArgsConstructor
public class GetPackageResponse {

    /**
     * A dependency file, the exit codes of its installer that count as success, and whether it
     * may be missing.
     */
    @Getter
    @AllArgsConstructor
    public static class Dependency {
        private final File file;
        private final int[] successOn;
        private final boolean optional;
    }

    private final File packageFile;
    private final List<Dependency> dependencies;
}
