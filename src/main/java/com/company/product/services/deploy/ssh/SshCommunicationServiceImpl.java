package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * SSH through the Ganymed SSH-2 library. Connections are made to the host directly; the proxy
 * transporter named in the connection info is kept for error reports only.
 */
public class SshCommunicationServiceImpl implements RemoteConsoleCommunicationService {

    private static final String ROOT = "root";

    private static final long POLL_MILLIS = 500;

    private static final int RETRY_DELAY_MILLIS = 2000;

    private final Logger logger;

    private final Logger dumpLogger;

    public SshCommunicationServiceImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    @Override
    public Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException,
            SshCommunicationServiceException, InvalidCredentialsException, AuthenticationMethodFailed {
        SshConnectionInfo info = request.getConnectionInfo();
        IOException lastFailure = null;
        for (int attempt = 0; attempt <= Math.max(0, info.getRetryCount()); attempt++) {
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                throw new InterruptedException("connection to " + info.getHost() + " stopped");
            }
            if (attempt > 0) {
                Thread.sleep(RETRY_DELAY_MILLIS);
            }
            Connection connection = new Connection(info.getHost(), info.getPort());
            try {
                logger.info("Connecting over SSH to {}:{} (attempt {})", info.getHost(), info.getPort(), attempt + 1);
                connection.connect(null, info.getConnectTimeout(), info.getReadTimeout());
            } catch (IOException e) {
                connection.close();
                lastFailure = e;
                continue;
            }
            try {
                authenticate(connection, info.getCredentials());
                return connection;
            } catch (InvalidCredentialsException | AuthenticationMethodFailed e) {
                connection.close();
                throw e;
            } catch (IOException e) {
                connection.close();
                throw new SshCommunicationServiceException("SSH authentication on " + info.getHost() + " failed", e);
            }
        }
        throw new TimeoutException(info.getHost(), info.getPort(), info.getTransporterHostProxyInfoDto(), lastFailure, false);
    }

    private void authenticate(Connection connection, EntranceCredentials credentials)
            throws IOException, InvalidCredentialsException, AuthenticationMethodFailed {
        String user = credentials.getUsername();
        boolean authenticated;
        if (credentials instanceof LinuxPkiCredentials) {
            String key = ((LinuxPkiCredentials) credentials).getPrivateKey();
            authenticated = connection.authenticateWithPublicKey(user, key.toCharArray(), credentials.getPassword());
        } else if (connection.isAuthMethodAvailable(user, "password")) {
            authenticated = connection.authenticateWithPassword(user, credentials.getPassword());
        } else if (connection.isAuthMethodAvailable(user, "keyboard-interactive")) {
            authenticated = connection.authenticateWithKeyboardInteractive(user,
                    (name, instruction, numPrompts, prompt, echo) -> {
                        String[] answers = new String[numPrompts];
                        java.util.Arrays.fill(answers, credentials.getPassword());
                        return answers;
                    });
        } else {
            throw new AuthenticationMethodFailed("password authentication failed: the host allows neither password nor keyboard-interactive authentication for " + user);
        }
        if (!authenticated) {
            throw new InvalidCredentialsException("authentication of " + user + " failed");
        }
    }

    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) {
        EntranceCredentials credentials = connectionInfo.getCredentials();
        if (credentials != null && !ROOT.equals(credentials.getUsername())) {
            builder.setSudoMode(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD).setSudoPassword(credentials.getPassword());
        } else {
            builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
        }
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws SshCommunicationServiceException, InterruptedException {
        String command = request.getCommand();
        if (request.isUseCommandWrap()) {
            command = "sh -c '" + command.replace("'", "'\\''") + "'";
        }
        boolean sudo = request.getSudoMode() == ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD;
        if (sudo) {
            command = "sudo -S -p '' " + command;
        }
        if (!request.isSecuritySensitiveCommand()) {
            logger.info("Executing over SSH: {}", request.getCommand());
        }
        Session session = null;
        try {
            session = request.getConnection().openSession();
            session.execCommand(command);
            if (sudo && request.getSudoPassword() != null) {
                OutputStream stdin = session.getStdin();
                stdin.write((request.getSudoPassword() + "\n").getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ByteArrayOutputStream errors = new ByteArrayOutputStream();
            long deadline = request.getMaxExecTimeout() == null ? Long.MAX_VALUE
                    : System.currentTimeMillis() + request.getMaxExecTimeout();
            while (true) {
                if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                    throw new InterruptedException("command stopped: " + (request.isSecuritySensitiveCommand() ? "***" : request.getCommand()));
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new SshCommunicationServiceException("command timed out: "
                            + (request.isSecuritySensitiveCommand() ? "***" : request.getCommand()));
                }
                int conditions = session.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA
                        | ChannelCondition.EXIT_STATUS | ChannelCondition.EOF, POLL_MILLIS);
                drain(session.getStdout(), output);
                drain(session.getStderr(), errors);
                if ((conditions & ChannelCondition.EXIT_STATUS) != 0 && (conditions & ChannelCondition.EOF) != 0) {
                    break;
                }
                if ((conditions & ChannelCondition.CLOSED) != 0) {
                    break;
                }
            }
            drain(session.getStdout(), output);
            drain(session.getStderr(), errors);
            String result = output.toString(StandardCharsets.UTF_8);
            if (StringUtils.isEmpty(result)) {
                result = errors.toString(StandardCharsets.UTF_8);
            }
            Integer exitCode = session.getExitStatus();
            if (dumpLogger != null && !request.isSecuritySensitiveCommand() && !request.isSecuritySensitiveStdout()) {
                dumpLogger.info("Exit code {}, output: {}", exitCode, result);
            }
            return new ExecuteResponse(exitCode, result);
        } catch (IOException e) {
            throw new SshCommunicationServiceException("command failed: "
                    + (request.isSecuritySensitiveCommand() ? "***" : request.getCommand()), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private static void drain(InputStream in, ByteArrayOutputStream target) throws IOException {
        byte[] buffer = new byte[8192];
        while (in.available() > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, in.available()));
            if (read <= 0) {
                return;
            }
            target.write(buffer, 0, read);
        }
    }

    @Override
    public void uploadFile(UploadRequest request) throws SshCommunicationServiceException {
        File source = request.getSourceFile();
        try (InputStream in = new FileInputStream(source);
             SCPOutputStream out = new SCPClient(request.getConnection()).put(source.getName(), source.length(),
                     StringUtils.defaultIfEmpty(request.getUploadPath(), "."), "0644")) {
            IOUtils.copy(in, out, request.getBufferSize());
        } catch (IOException e) {
            throw new SshCommunicationServiceException("upload of " + source + " failed", e);
        }
    }

    @Override
    public void uploadStream(UploadStreamRequest request) throws SshCommunicationServiceException {
        try {
            byte[] content = IOUtils.toByteArray(request.getStream());
            String folder = request.getUploadPath() != null ? request.getUploadPath()
                    : StringUtils.defaultIfEmpty(request.getRemotePath(), ".");
            try (SCPOutputStream out = new SCPClient(request.getConnection()).put(request.getFileName(), content.length, folder, "0644")) {
                out.write(content);
            }
        } catch (IOException e) {
            throw new SshCommunicationServiceException("upload of " + request.getFileName() + " failed", e);
        }
    }

    @Override
    public File downloadFile(DownloadRequest request) throws SshCommunicationServiceException {
        try {
            File target = request.getTargetFile() != null ? request.getTargetFile() : File.createTempFile("ssh", ".download");
            try (OutputStream out = new FileOutputStream(target)) {
                downloadFileToOutputStream(request, out);
            }
            return target;
        } catch (IOException e) {
            throw new SshCommunicationServiceException("download of " + request.getRemotePath() + " failed", e);
        }
    }

    @Override
    public int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws SshCommunicationServiceException {
        try (SCPInputStream in = new SCPClient(request.getConnection()).get(request.getRemotePath())) {
            // -1 for more than 2 GB, as IOUtils.copy answers
            return IOUtils.copy(in, outputStream);
        } catch (IOException e) {
            throw new SshCommunicationServiceException("download of " + request.getRemotePath() + " failed", e);
        }
    }

    @Override
    public String downloadText(DownloadRequest request) throws SshCommunicationServiceException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadFileToOutputStream(request, out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
