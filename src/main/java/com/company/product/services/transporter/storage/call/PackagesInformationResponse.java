package com.company.product.services.transporter.storage.call;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The packages present in the package folder: version and size by file name, and the file name
 * by package key.
 */
@Getter
@AllArgsConstructor
public class PackagesInformationResponse {

    @Getter
    @AllArgsConstructor
    public static class FileInfo {
        private final String version;
        private final Long size;
    }

    private final String folder;
    private final Map<String, FileInfo> packageNameToInfo;
    private final Map<String, String> packageIdToName;
}
