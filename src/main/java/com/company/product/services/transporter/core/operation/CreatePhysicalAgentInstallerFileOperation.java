/*
 * A shared contract for operations that return a physical agent installer file, or throw
 * TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.exception.TransporterServiceException;

import java.io.File;

public interface CreatePhysicalAgentInstallerFileOperation
{
    public File run() throws TransporterServiceException;

}
