package com.company.product.services.deploy.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A remote deployment failed; exitCode, when known, is the exit code of the remote installer.
 */
public class PackageDeploymentServiceException extends GenericServiceException {

    /**
     * The installer found the target folder not empty.
     */
    public static final int MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE = 17;

    /**
     * The installer found too little free space on the host.
     */
    public static final int NOT_ENOUGH_SPACE_EXIT_CODE = 28;

    private Integer exitCode;

    public PackageDeploymentServiceException() {
    }

    public PackageDeploymentServiceException(String message) {
        super(message);
    }

    public PackageDeploymentServiceException(String message, Integer exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public PackageDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public Integer getExitCode() {
        return exitCode;
    }
}
