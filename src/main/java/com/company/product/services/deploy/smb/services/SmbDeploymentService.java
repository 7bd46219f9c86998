package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * File operations on Windows hosts over SMB, with paths in SMB form (see SmbUtils).
 */
public interface SmbDeploymentService {

    CheckConnectionResponse checkConnection(CheckConnectionRequest request) throws SmbDeploymentServiceException;

    boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException;

    boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;

    /**
     * True when the folder exists and holds nothing.
     */
    boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;

    void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException;

    void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException;

    void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException;

    void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException;

    void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException;

    /**
     * The content of each file, as text, in the order of the paths.
     */
    String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException;

    byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException;

    /**
     * Hands the content of the (first) file to the handler and returns what it returns.
     */
    <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> handler) throws SmbDeploymentServiceException;

    /**
     * Copies the (first) file into the stream; returns the number of bytes copied.
     */
    int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException;

    /**
     * Free bytes on the disk holding the path.
     */
    long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException;

    /**
     * A connection to the host kept open for several operations; the caller closes it.
     */
    SmbDeploymentSession openSession(HostInfo hostInfo) throws SmbDeploymentServiceException;
}
