package com.company.product.services.deploy.smb.services;

import com.company.product.services.core.progress.StopListener;

import java.io.InputStream;

/**
 * An open SMB connection to one host.
 */
public interface SmbDeploymentSession extends AutoCloseable {

    void createFolder(String path) throws SmbDeploymentServiceException;

    void uploadFile(String path, InputStream content, StopListener stopListener) throws SmbDeploymentServiceException;

    @Override
    void close() throws SmbDeploymentServiceException;
}
