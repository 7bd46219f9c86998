package com.company.product.services.transporter.storage.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;

import java.io.File;

/**
 * Downloads a package (or a dependency of it) into the package folder.
 */
public interface DownloadTransporterPackageIntegration {

    /**
     * Downloads the package for the OS into targetFile, unless an up-to-date file is there;
     * dependencyMode is set when targetFile is a dependency of the package.
     */
    void run(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, boolean dependencyMode, ProgressListener progressListener)
            throws PackageStorageException;

    /**
     * Throws when the file is not a valid package.
     */
    void validatePackage(File packageFile) throws PackageStorageException;

    boolean isDependencyDownloadSupported(String fileName);

    /**
     * The uuid of the operation that a running download of this integration registers.
     */
    String getOperationUuid();
}
