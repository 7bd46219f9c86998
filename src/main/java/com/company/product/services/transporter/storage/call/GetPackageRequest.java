package com.company.product.services.transporter.storage.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for a package by type, OS, form and architecture; with download it is fetched first.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetPackageRequest {
    private PackageStorageConstants.PACKAGE_TYPE packageType;
    private PackageStorageConstants.PACKAGE_OS packageOs;
    private PackageStorageConstants.PACKAGE_FORM packageForm;
    private PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;
    private boolean download;
    private ProgressListener progressListener;
}
