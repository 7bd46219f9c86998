package com.company.product.services.support.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The file of the support bundle to download.
 */
@Getter
@AllArgsConstructor
public class DownloadSupportBundleResponse {
    private final File file;
}
