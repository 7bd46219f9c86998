package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;

/**
 * Installs, detects and removes the product's packages (transporters, agents) on remote hosts,
 * over SMB for Windows and SSH for the others.
 */
public interface PackageDeploymentService {

    enum OS {
        WINDOWS,
        LINUX,
        AIX
    }

    enum ENDPOINT_TYPE {
        CIFS,
        SSH
    }

    /**
     * What the package installs.
     */
    enum TARGET {
        TRANSPORTER,
        PHYSICAL_TRANSPORTER
    }

    DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException;

    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException;

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException;

    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException;

    void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException;
}
