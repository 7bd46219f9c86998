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
 * Stand-in for the SMB client of the deployment services: this build carries no SMB library, so
 * no Windows host can be reached. Every host reports a failed connection, and every file
 * operation fails with SmbDeploymentServiceException, as for a host that cannot be reached.
 */
public class SmbDeploymentServiceImpl implements SmbDeploymentService {

    private static final String UNAVAILABLE = "SMB access to Windows hosts is not available in this build: ";

    @Override
    public CheckConnectionResponse checkConnection(CheckConnectionRequest request) {
        String host = request.getHosts() == null || request.getHosts().isEmpty() ? null : request.getHosts().get(0);
        return new CheckConnectionResponse().setConnected(false).setHost(host)
                .setReason(CheckConnectionResponse.REASON.CONNECTION_TIMEOUT);
    }

    @Override
    public boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> handler) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException {
        throw unavailable(request.getHostInfo());
    }

    @Override
    public SmbDeploymentSession openSession(HostInfo hostInfo) throws SmbDeploymentServiceException {
        throw unavailable(hostInfo);
    }

    private static SmbDeploymentServiceException unavailable(HostInfo hostInfo) {
        return new SmbDeploymentServiceException(UNAVAILABLE + (hostInfo == null ? "" : hostInfo.getHost()));
    }
}
