package com.company.product.services.deploy.smb.services;

import com.company.product.services.core.progress.StopListener;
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
import com.company.product.services.deploy.smb.session.SmbConnection;
import com.company.product.services.deploy.smb.session.SmbConnection.SmbLocation;
import com.company.product.services.deploy.smb.session.SmbUtils;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * File operations on Windows hosts over SMB2/3 (smbj). Each call opens its own connection with the
 * account of the host info and closes it when done; openSession keeps one open for several uploads.
 * Paths are SMB paths ("smb://host/C$/folder" or "\\host\C$\folder"); a drive path ("C:\folder")
 * goes to the drive's administrative share. Hosts are reached directly: the proxy transporter of the
 * request is not used for SMB.
 */
public class SmbDeploymentServiceImpl implements SmbDeploymentService {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * The share a connection check opens: only an administrator of the host may open it, as deployment needs.
     */
    private static final String ADMIN_SHARE = "ADMIN$";

    @Override
    public CheckConnectionResponse checkConnection(CheckConnectionRequest request) {
        List<String> hosts = request.getHosts();
        CheckConnectionResponse failure = null;
        if (hosts != null) {
            for (String host : hosts) {
                if (host == null || host.isBlank()) {
                    continue;
                }
                try (SmbConnection connection = SmbConnection.open(host, null, request.getUsername(), request.getPassword(), null)) {
                    connection.getSession().connectShare(ADMIN_SHARE).close();
                    return new CheckConnectionResponse().setConnected(true).setHost(host);
                } catch (Exception e) {
                    if (failure == null) {
                        failure = new CheckConnectionResponse().setConnected(false).setHost(host).setReason(reasonOf(e));
                    }
                }
            }
        }
        if (failure == null) {
            failure = new CheckConnectionResponse().setConnected(false).setReason(CheckConnectionResponse.REASON.CONNECTION_TIMEOUT);
        }
        return failure;
    }

    private static CheckConnectionResponse.REASON reasonOf(Exception e) {
        if (SmbUtils.isNotAuthorizedException(e)) {
            return CheckConnectionResponse.REASON.INVALID_CREDENTIAL;
        }
        NtStatus status = e instanceof SMBApiException api ? api.getStatus() : null;
        if (status == NtStatus.STATUS_BAD_NETWORK_NAME) {
            return CheckConnectionResponse.REASON.SHARES_DISABLED;
        }
        if (status == NtStatus.STATUS_ACCESS_DENIED || SmbUtils.isAccessDeniedException(e)) {
            return CheckConnectionResponse.REASON.ACCESS_DENIED;
        }
        if (status == NtStatus.STATUS_NOT_SUPPORTED || mentionsDialect(e)) {
            return CheckConnectionResponse.REASON.SMB2REQUIRED;
        }
        if (status != null) {
            return CheckConnectionResponse.REASON.INVALID_OS_CONFIGURATION;
        }
        return CheckConnectionResponse.REASON.CONNECTION_TIMEOUT;
    }

    private static boolean mentionsDialect(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            String message = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("dialect") || message.contains("smbv1") || message.contains("smb1")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException {
        return call(request.getHostInfo(), "check file", request.getPath(), connection -> {
            SmbLocation location = connection.locate(request.getPath());
            DiskShare share = connection.share(location);
            if (location.getPath().isEmpty()) {
                // the root of a share exists once the share could be opened
                return true;
            }
            String path = request.getPath();
            boolean folderPath = path.endsWith("/") || path.endsWith("\\");
            return share.fileExists(location.getPath()) || folderPath && share.folderExists(location.getPath());
        });
    }

    @Override
    public boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        return call(request.getHostInfo(), "check folder", request.getPath(), connection -> {
            SmbLocation location = connection.locate(request.getPath());
            return connection.share(location).folderExists(location.getPath());
        });
    }

    @Override
    public boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        return call(request.getHostInfo(), "check empty folder", request.getPath(), connection -> {
            SmbLocation location = connection.locate(request.getPath());
            DiskShare share = connection.share(location);
            if (!share.folderExists(location.getPath())) {
                return false;
            }
            for (FileIdBothDirectoryInformation entry : share.list(location.getPath())) {
                if (!".".equals(entry.getFileName()) && !"..".equals(entry.getFileName())) {
                    return false;
                }
            }
            return true;
        });
    }

    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        call(request.getHostInfo(), "create folder", request.getPath(), connection -> {
            createFolder(connection, request.getPath());
            return null;
        });
    }

    static void createFolder(SmbConnection connection, String path) {
        SmbLocation location = connection.locate(path);
        DiskShare share = connection.share(location);
        if (location.getPath().isEmpty()) {
            return;
        }
        StringBuilder current = new StringBuilder();
        for (String part : location.getPath().split("\\\\")) {
            if (current.length() > 0) {
                current.append('\\');
            }
            current.append(part);
            String folder = current.toString();
            if (!share.folderExists(folder)) {
                share.mkdir(folder);
            }
        }
    }

    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        call(request.getHostInfo(), "delete folder", request.getPath(), connection -> {
            SmbLocation location = connection.locate(request.getPath());
            if (location.getPath().isEmpty()) {
                throw new IllegalArgumentException("the root of share " + location.getShare() + " cannot be deleted");
            }
            DiskShare share = connection.share(location);
            if (share.folderExists(location.getPath())) {
                share.rmdir(location.getPath(), true);
            }
            return null;
        });
    }

    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        call(request.getHostInfo(), "create file", request.getPath(), connection -> {
            SmbLocation location = connection.locate(request.getPath());
            try (File ignored = openForWrite(connection.share(location), location.getPath())) {
                return null;
            }
        });
    }

    @Override
    public void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException {
        String[] paths = request.getPaths() == null ? new String[0] : request.getPaths();
        call(request.getHostInfo(), "delete file", String.join(", ", paths), connection -> {
            for (String path : paths) {
                SmbLocation location = connection.locate(path);
                DiskShare share = connection.share(location);
                if (share.fileExists(location.getPath())) {
                    share.rm(location.getPath());
                }
            }
            return null;
        });
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        call(request.getHostInfo(), "upload file", request.getPath(), connection -> {
            upload(connection, request.getPath(), request.getInputStream(), request.getStopListener());
            return null;
        });
    }

    /**
     * Writes the stream into the file (replaced when it exists), checking the stop listener between chunks.
     */
    static void upload(SmbConnection connection, String path, InputStream content, StopListener stopListener) throws IOException {
        SmbLocation location = connection.locate(path);
        try (File file = openForWrite(connection.share(location), location.getPath());
             OutputStream out = file.getOutputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = content.read(buffer)) != -1) {
                assertNotStopped(stopListener, connection.getHost(), path);
                out.write(buffer, 0, read);
            }
        }
    }

    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        String[] paths = paths(request);
        return call(request.getHostInfo(), "download file", String.join(", ", paths), connection -> {
            String[] result = new String[paths.length];
            for (int i = 0; i < paths.length; i++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                download(connection, paths[i], out, request.getStopListener());
                result[i] = toText(out.toByteArray());
            }
            return result;
        });
    }

    @Override
    public byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException {
        String path = paths(request)[0];
        return call(request.getHostInfo(), "download file", path, connection -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            download(connection, path, out, request.getStopListener());
            return out.toByteArray();
        });
    }

    @Override
    public <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> handler) throws SmbDeploymentServiceException {
        String path = paths(request)[0];
        return call(request.getHostInfo(), "download file", path, connection -> {
            SmbLocation location = connection.locate(path);
            try (File file = openForRead(connection.share(location), location.getPath());
                 InputStream in = file.getInputStream()) {
                return handler.apply(in);
            }
        });
    }

    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException {
        String path = paths(request)[0];
        return call(request.getHostInfo(), "download file", path, connection -> {
            long copied = download(connection, path, outputStream, request.getStopListener());
            return (int) Math.min(Integer.MAX_VALUE, copied);
        });
    }

    private static long download(SmbConnection connection, String path, OutputStream out, StopListener stopListener) throws IOException {
        SmbLocation location = connection.locate(path);
        long copied = 0;
        try (File file = openForRead(connection.share(location), location.getPath());
             InputStream in = file.getInputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                assertNotStopped(stopListener, connection.getHost(), path);
                out.write(buffer, 0, read);
                copied += read;
            }
        }
        return copied;
    }

    @Override
    public long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException {
        return call(request.getHostInfo(), "read free space", request.getPath(), connection -> {
            SmbLocation location = connection.locate(request.getPath());
            return connection.share(location).getShareInformation().getCallerFreeSpace();
        });
    }

    @Override
    public SmbDeploymentSession openSession(HostInfo hostInfo) throws SmbDeploymentServiceException {
        try {
            return new Session(SmbConnection.open(hostInfo));
        } catch (IOException | RuntimeException e) {
            throw failure(hostInfo, "open an SMB session", null, e);
        }
    }

    private static String[] paths(DownloadFileRequest request) throws SmbDeploymentServiceException {
        if (request.getPaths() == null || request.getPaths().length == 0) {
            throw new SmbDeploymentServiceException("no file to download from " + host(request.getHostInfo()));
        }
        return request.getPaths();
    }

    private static File openForWrite(DiskShare share, String path) {
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                EnumSet.noneOf(SMB2ShareAccess.class), SMB2CreateDisposition.FILE_OVERWRITE_IF,
                EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
    }

    private static File openForRead(DiskShare share, String path) {
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE),
                SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
    }

    /**
     * Text of a downloaded file: UTF-16 when it starts with its byte order mark, UTF-8 otherwise.
     */
    private static String toText(byte[] content) {
        if (content.length >= 2 && (content[0] & 0xFF) == 0xFF && (content[1] & 0xFF) == 0xFE) {
            return new String(content, 2, content.length - 2, StandardCharsets.UTF_16LE);
        }
        if (content.length >= 2 && (content[0] & 0xFF) == 0xFE && (content[1] & 0xFF) == 0xFF) {
            return new String(content, 2, content.length - 2, StandardCharsets.UTF_16BE);
        }
        if (content.length >= 3 && (content[0] & 0xFF) == 0xEF && (content[1] & 0xFF) == 0xBB && (content[2] & 0xFF) == 0xBF) {
            return new String(content, 3, content.length - 3, StandardCharsets.UTF_8);
        }
        return new String(content, StandardCharsets.UTF_8);
    }

    private static void assertNotStopped(StopListener stopListener, String host, String path) throws IOException {
        if (stopListener != null && stopListener.isStopped()) {
            throw new StoppedException("transfer of " + path + " on " + host + " stopped");
        }
    }

    private static <T> T call(HostInfo hostInfo, String action, String path, SmbWork<T> work) throws SmbDeploymentServiceException {
        if (hostInfo == null || hostInfo.getHost() == null) {
            throw new SmbDeploymentServiceException("cannot " + action + " " + path + ": no host given");
        }
        try (SmbConnection connection = SmbConnection.open(hostInfo)) {
            return work.run(connection);
        } catch (IOException | RuntimeException e) {
            throw failure(hostInfo, action, path, e);
        }
    }

    private static SmbDeploymentServiceException failure(HostInfo hostInfo, String action, String path, Exception e) {
        return new SmbDeploymentServiceException("cannot " + action + (path == null ? "" : " " + path) + " on " + host(hostInfo)
                + ": " + e.getMessage(), e);
    }

    private static String host(HostInfo hostInfo) {
        return hostInfo == null ? null : hostInfo.getHost();
    }

    @FunctionalInterface
    private interface SmbWork<T> {
        T run(SmbConnection connection) throws IOException;
    }

    /**
     * A transfer ended because its stop listener asked so.
     */
    private static final class StoppedException extends IOException {
        StoppedException(String message) {
            super(message);
        }
    }

    /**
     * One connection kept open for several folder creations and uploads.
     */
    private static final class Session implements SmbDeploymentSession {

        private final SmbConnection connection;

        Session(SmbConnection connection) {
            this.connection = connection;
        }

        @Override
        public void createFolder(String path) throws SmbDeploymentServiceException {
            try {
                SmbDeploymentServiceImpl.createFolder(connection, path);
            } catch (RuntimeException e) {
                throw new SmbDeploymentServiceException("cannot create folder " + path + " on " + connection.getHost() + ": "
                        + e.getMessage(), e);
            }
        }

        @Override
        public void uploadFile(String path, InputStream content, StopListener stopListener) throws SmbDeploymentServiceException {
            try {
                upload(connection, path, content, stopListener);
            } catch (IOException | RuntimeException e) {
                throw new SmbDeploymentServiceException("cannot upload file " + path + " on " + connection.getHost() + ": "
                        + e.getMessage(), e);
            }
        }

        @Override
        public void close() throws SmbDeploymentServiceException {
            try {
                connection.close();
            } catch (IOException | RuntimeException e) {
                throw new SmbDeploymentServiceException("cannot close the SMB connection to " + connection.getHost() + ": "
                        + e.getMessage(), e);
            }
        }
    }
}
