package com.company.product.services.transporter.storage.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A package: its file (or folder holding its versions) under the package folder and the
 * packages it depends on, in installation order.
 */
@Getter
@AllArgsConstructor
public class PackageInfo {
    private final String fileName;
    private final List<DependencyInfo> dependencies;

    public static PackageInfo describe(String fileName, DependencyInfo... dependencies) {
        return new PackageInfo(fileName, Collections.unmodifiableList(Arrays.asList(dependencies)));
    }
}
