package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

import java.io.File;
import java.io.OutputStream;

/**
 * Runs commands on and copies files to and from a remote console (SSH).
 */
public interface RemoteConsoleCommunicationService {

    /**
     * Opens and authenticates a connection, retrying as the connection info says. The caller
     * closes it.
     */
    Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException,
            SshCommunicationServiceException, InvalidCredentialsException, AuthenticationMethodFailed;

    /**
     * Sets up the builder for the account of the connection: commands of a user other than root
     * run through sudo with the user's password.
     */
    void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder);

    /**
     * As {@link #configureBuilder(SshConnectionInfo, ExecuteRequest.Builder)}; with wrapCommand,
     * each command runs in a shell of its own, so that sudo covers a whole command line with pipes
     * and chained commands.
     */
    default void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, boolean wrapCommand) {
        configureBuilder(connectionInfo, builder);
        builder.setUseCommandWrap(wrapCommand);
    }

    ExecuteResponse execCmd(ExecuteRequest request) throws SshCommunicationServiceException, InterruptedException;

    void uploadFile(UploadRequest request) throws SshCommunicationServiceException;

    void uploadStream(UploadStreamRequest request) throws SshCommunicationServiceException;

    /**
     * Downloads the remote file into the request's target file, or a temporary file, and returns
     * it.
     */
    File downloadFile(DownloadRequest request) throws SshCommunicationServiceException;

    /**
     * Copies the remote file into the stream; returns the number of bytes copied, or -1 for more
     * than 2 GB.
     */
    int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws SshCommunicationServiceException;

    String downloadText(DownloadRequest request) throws SshCommunicationServiceException;
}
