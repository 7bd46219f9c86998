/*
 * Fetches the stored Linux physical transporter installer from PackageStorageService. It
 * implements the shared installer-file interface, so callers can choose among the platform
 * variants.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateLinuxPhysicalAgentInstallerFileOperation implements CreatePhysicalAgentInstallerFileOperation
{
    @Autowired
    private PackageStorageService packageStorageService;

    @Override
    public File run() throws TransporterServiceException
    {
        try
        {
            GetPackageRequest packageRequest = new GetPackageRequest();
            // The request selects the Linux physical OS, the transporter type, the installer form
            // and the x86_64 architecture, with download set to false. The setters can be chained
            // because each one returns the request.
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX)
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setDownload(false);
            GetPackageResponse packageResponse = this.packageStorageService.getPackage(packageRequest);
            return packageResponse.getPackageFile();
        }
        catch (Throwable t)
        {
            // Any failure, Errors included, reaches the caller only as a
            // TransporterServiceException that holds the original as its cause.
            throw new TransporterServiceException(t);
        }
    }
}
