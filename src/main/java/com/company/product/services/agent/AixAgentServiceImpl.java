/*
 * Installs, checks, removes and drives a remote agent on AIX hosts, mostly over SSH, and reaches
 * the running agent through a transporter service taken from a universal plugin. Each SSH
 * operation follows the same pattern. It builds SshConnectionInfo from a Credential or HostInfo,
 * connects through a new RemoteConsoleCommunicationService, and reuses one ExecuteRequest.Builder,
 * reset before every command. It closes the connection in a finally block. Installing is a fixed
 * order of steps: login checks, package download, handling of an earlier install, upload and run
 * of the installer, upload of a generated certificate and id/key file, service start, a port poll
 * and a probe through the transporter. Failures are mapped to AgentServiceConstants.REASON values.
 * A partial install is undone and its volatile-object record removed or marked obsolete. The
 * protected getters for OS types and command strings are the points a service for another system
 * overrides.
 */
package com.company.product.services.agent;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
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
import com.company.product.services.deploy.ssh.exception.UserNotAllowException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.NetUtils;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for each lookup instead of sharing one
 * singleton.
 */
@Component("AixAgentService")
@Scope("prototype")
public class AixAgentServiceImpl extends AbstractAgentService implements AgentService {

    /**
     * Supplies the installer package file that install downloads and then uploads to the host's
     * temp folder.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Agent listening port. It goes into the start command, the listen check and every HostInfo
     * built by getCurrentHostInfo.
     */
    private static final Integer AGENT_PORT = 9445;
    protected static final String AGENT_PORT_STR = String.valueOf(AGENT_PORT);
    /**
     * Most command strings below write this path out literally instead of using the constant, so
     * moving the folder means editing them as well. LOG_FOLDER and the upload targets in install
     * do use the constant.
     */
    private static final String AGENT_FOLDER = "/opt/acmeapp/agent";
    private static final String TMP_FOLDER = "/opt/acmeapp/tmp";
    /**
     * LIBPATH is the AIX shared-library search path. It is set to the agent folder only for this
     * one bhsvc process, which is started with the agent port.
     */
    private static final String START_BHSVC = "LIBPATH=/opt/acmeapp/agent/ /opt/acmeapp/agent/bhsvc -r " + AGENT_PORT_STR;
    /**
     * Prints a single digit. It prints 0 when the agent folder is missing, 1 when the folder and
     * bhsvc.id both exist, and 2 when the folder exists without bhsvc.id. install parses it
     * against BHSVC_ID_EXISTS and AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS.
     */
    private static final String CHECK_AGENT = "[ -d /opt/acmeapp/agent ] && ([ -f /opt/acmeapp/agent/bhsvc.id ] && echo \"1\" || echo \"2\") || echo \"0\"";
    /**
     * Runs the agent's own uninstaller only if it is present. When the file is absent the if
     * statement exits 0, so uninstallAgent still goes on to delete the folder.
     */
    private static final String KILL_AGENT = "if [ -f /opt/acmeapp/agent/uninstall ]; then /opt/acmeapp/agent/uninstall -s -r; fi";
    /**
     * Because of the && chain, a nonzero exit can just mean the parent folder still holds other
     * entries. Callers ignore this command's result and check the outcome with
     * CHECK_AGENT_FOLDER_GONE.
     */
    private static final String CLEAN_FOLDER = "rm -rf /opt/acmeapp/agent && [ -z \"$(ls -A /opt/acmeapp)\" ] && rm -rf /opt/acmeapp";
    /**
     * Exits 0 only when nothing exists at the agent path. uninstallAgent treats any failure as a
     * leftover folder.
     */
    private static final String CHECK_AGENT_FOLDER_GONE = "[ ! -e /opt/acmeapp/agent ]";
    /**
     * Run in install's finally block, so the uploaded installer and check script are removed
     * whether the install succeeded or not.
     */
    private static final String CLEAN_TMP_FOLDER = "rm -rf /opt/acmeapp/tmp";
    /**
     * Created before any upload so that the installer and check script have a destination with 755
     * permissions.
     */
    private static final String CREATE_TEMP_FOLDER = "mkdir -p /opt/acmeapp/tmp && chmod -R 755 /opt/acmeapp/tmp";
    /**
     * Expects the installer to be in the temp folder that install uploads the package file into.
     */
    private static final String RUN_INSTALLER_AIX = "/opt/acmeapp/tmp/transporter-physical-ibm-aix-installer.sh -0";
    private static final String CHMOD = "chmod -R 755 /opt/acmeapp/agent";
    /**
     * Binary and arguments run through the transporter by testCredentials after a successful
     * probe. This confirms the agent can execute a command, not only answer on its port.
     */
    private static final String CHECK_COMMAND = "/opt/acmeapp/agent/bhsvc";
    private static final String[] CHECK_COMMAND_ARGS = {"-v"};
    /**
     * A 15 second limit used for the quick probes: the password-expiry query, OS detection and the
     * uninstaller run.
     */
    private static final int SSH_EXEC_TIMEOUT = 15 * 1000;
    private static final String RESOURCE_FOLDER = "scripting/agent/";
    private static final String CHECK_SERVICE_FILE = "checkservice.sh";
    /**
     * Built from TMP_FOLDER, so it points at the copy that runCheckService uploads just before
     * running it.
     */
    private static final String RUN_CHECK_SERVICE = TMP_FOLDER + "/" + CHECK_SERVICE_FILE + " -s -d";
    /**
     * Matched as a substring of an AuthenticationMethodFailed message, which install maps to
     * PASSWORD_AUTHENTICATION_FAILED.
     */
    private static final String PASSWORD_AUTHENTICATION_FAILED = "Password authentication failed";
    /**
     * Compared exactly, trailing period included, with the message of an IOException wrapped in
     * SshCommunicationServiceException, which install maps to INVALID_CREDENTIAL.
     */
    private static final String GANYMED_SSH2_PASSWORD_AUTHENTICATION_FAILED = "Password authentication failed.";
    /**
     * Ping timeout in milliseconds used by defineAgentServiceExceptionReason to tell an
     * unreachable host from one that only refuses SSH.
     */
    private static final Integer DEFAULT_PING_TIMEOUT = 5000;
    /**
     * Value printed by CHECK_AGENT when an install with bhsvc.id is already present.
     */
    private static final int BHSVC_ID_EXISTS = 1;
    /**
     * Value printed by CHECK_AGENT when the agent folder exists but has no bhsvc.id; install
     * uninstalls that leftover.
     */
    private static final int AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS = 2;

    /**
     * Keeps the local address of each listening socket that ends in a dot or colon followed by the
     * port. For example, "*.9445" matches while "*.19445" does not, because the character before
     * 9445 must be a separator. grep exits nonzero when nothing matches, which the callers read as
     * not listening.
     */
    private static final String CHECK_STARTED_AGENT = "netstat -an | grep -i listen | awk '{print $4}' | grep -E '[.:]" + AGENT_PORT_STR + "$'";

    private static final String BH_LOGS = "bh-logs";
    /**
     * Agent folder plus "/bh-logs/". downloadAgentLogs appends each name from AGENT_LOGS to it.
     */
    private static final String LOG_FOLDER = AGENT_FOLDER + "/" + BH_LOGS + "/";

    /**
     * Log files copied into the alerter output by downloadAgentLogs before cleanup removes the
     * agent folder.
     */
    private static final String[] AGENT_LOGS = {"flr.log", "bhsvc.log"};

    /**
     * A 24 hour limit (24 * 60 * 60 * 1000 = 86,400,000 ms) applied to scripts started through
     * runCommand.
     */
    private static final int MAX_SCRIPT_EXEC_TIMEOUT = 24 * 60 * 60 * 1000;

    /**
     * Only checks that an SSH login to the first host succeeds, using port 22 when none is given,
     * and closes the connection at once. stopListener is not consulted. A refusal or a timeout is
     * reported as SSH_DISABLED or CONNECTION_TIMEOUT, and rejected credentials as
     * INVALID_CREDENTIAL.
     */
    @Override
    public void checkPrerequisites(Credential credential, final Integer sshPort, StopListener stopListener)
            throws AgentServiceException {
        // Only the first entry of the host list is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException before any connection is tried.
        final String targetHost = credential.getHosts().get(0);
        SshConnectionInfo connectionInfo = new SshConnectionInfo(targetHost, sshPort == null ? 22 :
                sshPort.intValue(),
                getTargetOs(), getEntranceCredentials(credential));
        ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
        RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger(),
                alerterDump.getLogger());
        try {
            Connection connection = ssh.connectToSsh(connectRequest);
            if (connection != null) {
                connection.close();
            }
        } catch (InterruptedException | TimeoutException | SshCommunicationServiceException e) {
            // isSshRefusal decides the reason from the exception alone, with no ping, unlike the
            // timeout path in install.
            AgentServiceConstants.REASON reason =
                    isSshRefusal(e) ? AgentServiceConstants.REASON.SSH_DISABLED : AgentServiceConstants.REASON
                            .CONNECTION_TIMEOUT;
            alerter.l7error("services.agent.failure.connection.reason", new Object[]{targetHost, reason});
            throw new AgentServiceException(Lang.get("services.agent.failure.connection", new Object[0]), reason);
        } catch (InvalidCredentialsException | AuthenticationMethodFailed e) {
            alerter.l7error("services.agent.failure.connection.reason", new Object[]{targetHost, AgentServiceConstants
                    .REASON.INVALID_CREDENTIAL});
            throw new AgentServiceException(Lang.get("services.agent.failure.connection", new Object[0]),
                    AgentServiceConstants.REASON.INVALID_CREDENTIAL);
        }
    }

    /**
     * The variant with a free-space requirement is not available for this system and always throws
     * FeatureNotSupportedException.
     */
    @Override
    public void checkPrerequisites(Credential credential, Integer sshPort, Long freeSpaceRequirement,
            StopListener stopListener) throws AgentServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Convenience form: runs without the check-service script and with deleteIfExists set to true.
     */
    @Override
    public com.company.product.services.deploy.smb.model.HostInfo install(Credential credential, Integer port,
            StopListener stopListener) throws AgentServiceException {
        return install(credential, port, false, true, stopListener);
    }

    /**
     * Packs the arguments into an AgentInstallRequest so that all install paths share one
     * implementation.
     */
    @Override
    public com.company.product.services.deploy.smb.model.HostInfo install(Credential credential, Integer port,
            boolean useCheckService, boolean deleteIfExists, StopListener stopListener) throws AgentServiceException {

        // Create request
        AgentInstallRequest request = new AgentInstallRequest()
                .setDeleteIfExists(deleteIfExists)
                .setUseCheckService(useCheckService)
                .setPort(port)
                .setStopListener(stopListener)
                .setCredential(credential);

        // Install agent
        return install(request);
    }

    /**
     * Connects, verifies the account and OS, and prepares the host. It then uploads and runs the
     * installer, writes the certificate and bhsvc.id, starts bhsvc, waits for it to listen, and
     * probes it. It returns a HostInfo holding the agent port, certificate fingerprint and key.
     * Every failure is rethrown as AgentServiceException with a reason. Anything written after the
     * files exist is undone in the catch block.
     */
    @Override
    public com.company.product.services.deploy.smb.model.HostInfo install(AgentInstallRequest installRequest) throws
            AgentServiceException {
        RemoteConsoleCommunicationService ssh = null;
        ExecuteRequest.Builder builder = null;
        Connection connection = null;
        com.company.product.services.deploy.smb.model.HostInfo hostInfo = null;
        // getPort receives 22 as the fallback when the request carries no SSH port.
        int sshPort = installRequest.getPort(Integer.valueOf(22));
        Credential credential = installRequest.getCredential();
        String targetHost = credential.getHosts().get(0);
        String username = credential.getUsername();
        boolean runCleanupOnFailures = installRequest.isRunCleanupOnFailures();
        AgentSessionContext context = installRequest.getContext();

        try {
            SshConnectionInfo connectionInfo = new SshConnectionInfo(targetHost, sshPort,
                    getTargetOs(), getEntranceCredentials(credential));
            // With retries skipped, the connection is attempted once, so an unreachable host fails
            // fast.
            if (installRequest.isSkipRetries()) {
                connectionInfo.setRetryCount(0);
            }
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            // create ssh client
            ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            // Stop checks sit between the long steps. STOPPED is rethrown by the catch block with
            // its reason kept.
            assertNotStopped(installRequest.getStopListener());

            builder = new ExecuteRequest.Builder().setConnection(connection);

            // The expiry query runs before the OS check and before anything is written to the
            // host, so an expired account fails with PASSWORD_EXPIRED and nothing to clean up.
            if (isPasswordExpired(builder, ssh, username)) {
                throw new AgentServiceException(AgentServiceConstants.REASON.PASSWORD_EXPIRED);
            }

            // getAgentOs returns null when its command fails, and checkTargetOs treats null as
            // UNSUPPORTED_OS.
            AgentOS agentOS = getAgentOs(builder, ssh);
            if (!checkTargetOs(agentOS)) {
                throw new AgentServiceException(AgentServiceConstants.REASON.UNSUPPORTED_OS);
            }

            // Applied after the two probes, which set their own timeout and sudo mode on the reset
            // builder.
            ssh.configureBuilder(connectionInfo, builder, true);

            // download agent installer package
            GetPackageRequest packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(getPackageOs())
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                    .setDownload(true);

            // setDownload(true) asks the storage service for the package file itself, which is
            // later uploaded and named in the log lines.
            GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

            alerter.l7info("services.agent.install", new Object[]{packageResponse.getPackageFile()
                    .getName(), targetHost});

            // check agent installation
            ExecuteRequest executeRequest = getBuilder(builder).build(CHECK_AGENT);
            // CHECK_AGENT always prints a digit, so a failed response here comes from the SSH
            // layer rather than from the test itself.
            ExecuteResponse response = ssh.execCmd(executeRequest);
            int checkAgentResult;
            if (response.isSuccess()) {
                // fix potential leading sudo password prompt in output so it doesn't
                // interfere with parsing check agent result
                String responseText = response.getResult().replaceAll("[\\r\\n]", "").trim();
                if (responseText.startsWith("[sudo] password")) {
                    int colonIndex = responseText.lastIndexOf(':');
                    if (colonIndex >= 0) {
                        responseText = responseText.substring(colonIndex + 1).trim();
                    }
                }
                // Anything that is not a number becomes -1. Like 0 (no agent folder), it falls
                // through to a fresh install.
                checkAgentResult = NumberUtils.toInt(responseText, -1);
                // A complete install is never replaced here; the caller must run cleanup first.
                if (checkAgentResult == BHSVC_ID_EXISTS) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.ALREADY_EXISTS);
                }
                // A folder without bhsvc.id is treated as a broken install and removed through
                // uninstallAgent. Any failure there is rethrown with reason
                // AGENT_EXISTS_BHSVC_ID_NOT_EXISTS.
                if (checkAgentResult == AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS) {
                    com.company.product.services.deploy.smb.model.HostInfo currentHostInfo =
                            getCurrentHostInfo(credential, targetHost, sshPort);
                    try {
                        uninstallAgent(ssh, builder, currentHostInfo.getHost());
                    } catch (Throwable t) {
                        // rethrow with reason param
                        throw new AgentServiceException(t, AgentServiceConstants
                                .REASON.AGENT_EXISTS_BHSVC_ID_NOT_EXISTS);
                    }
                }
            } else {
                // Installation continues past a failed check only if handleResponseFailure returns
                // normally.
                handleResponseFailure(response);
            }
            // The volatile object is registered before files are written, so the catch block can
            // remove it or mark it obsolete if a later step fails.
            if (runCleanupOnFailures) {
                com.company.product.services.deploy.smb.model.HostInfo currentHostInfo =
                        getCurrentHostInfo(credential, targetHost, sshPort);
                createAgentVolatileObject(context, currentHostInfo);
            }
            // Create temp folder before installation
            ssh.execCmd(getBuilder(builder).build(CREATE_TEMP_FOLDER));

            assertNotStopped(installRequest.getStopListener());
            // Optional step. runCheckService clears the agent folder and throws through
            // checkServiceExitCode when the script fails.
            if (installRequest.isUseCheckService()) {
                runCheckService(builder, ssh);
            }
            assertNotStopped(installRequest.getStopListener());
            // upload installer
            UploadRequest uploadRequest = new UploadRequest().setConnection(connection)
                    .setSourceFile(packageResponse.getPackageFile())
                    .setUploadPath(TMP_FOLDER)
                    .setBufferSize(128 * 1024);
            ssh.uploadFile(uploadRequest);

            assertNotStopped(installRequest.getStopListener());

            // install agent
            ssh.execCmd(getBuilder(builder).build(getRunInstallerCommand()));
            ssh.execCmd(getBuilder(builder).build(CHMOD));

            // Generate certificate pair and upload
            CertificatePair pair = DeployUtils.generateCertificate(AgentServiceConstants.SERVICE_NAME,
                    AgentServiceConstants.SERVICE_NAME);
            UploadStreamRequest request = new UploadStreamRequest().setConnection(connection)
                    .setStream(new ByteArrayInputStream(pair.getPem().getBytes()))
                    .setUploadPath(AGENT_FOLDER)
                    .setFileName("certificate.pem");
            ssh.uploadStream(request);
            // Generate id and key and upload
            byte[] idAndKey = DeployUtils.generateIdAndKey();
            request = new UploadStreamRequest().setConnection(connection)
                    .setStream(new ByteArrayInputStream(idAndKey))
                    .setUploadPath(AGENT_FOLDER)
                    .setFileName("bhsvc.id");
            ssh.uploadStream(request);

            // start service
            response = ssh.execCmd(getBuilder(builder).build(getStartBhsvcCommand()));
            if (response.isFailure()) {
                checkExitCode(response.getExitCode());
            }

            // hostInfo is set only here, after the files are written. Setting it is what lets the
            // catch block run cleanup, so a failure before this point leaves no uninstall attempt.
            hostInfo = getCurrentHostInfo(credential, targetHost, sshPort);
            hostInfo.setFingerprint(pair.getFingerprint());
            // The key part of the uploaded id/key bytes is stored so later transporter calls can
            // authenticate to this agent.
            hostInfo.setKey(DeployUtils.extractKey(idAndKey));

            assertNotStopped(installRequest.getStopListener());
            // Wait for socket connection
            final long bhsvcCheckDuration = 1L * 60 * 1000;
            // ignore service startup delays, giving bhsvc 60 seconds to start
            long waitForStart = System.currentTimeMillis() + bhsvcCheckDuration;
            while (System.currentTimeMillis() < waitForStart) {
                assertNotStopped(installRequest.getStopListener());
                if (isAgentListening(builder, ssh)) {
                    break;
                }
                Thread.sleep(1000L);
            }
            // One more listen check that throws SERVICE_NOT_STARTED when the port is still closed
            // after the wait.
            checkAgentStartedOnPort(builder, ssh);

            // Connect to bhsvc with generated encryption key to check installation
            testConnection(hostInfo, installRequest.getStopListener());
            // finally
            alerter.l7info("services.agent.install.done", new Object[]{packageResponse.getPackageFile().getName(),
                    targetHost});

            return hostInfo;
        } catch (Throwable t) {
            // cleanup downloads the agent logs and uninstalls over a separate SSH connection. Its
            // own failure is only logged, so the original error is the one rethrown.
            boolean cleanupFailed = false;
            if (hostInfo != null) {
                try {
                    cleanup(hostInfo);
                } catch (Throwable th) {
                    cleanupFailed = true;
                    alerter.error(th);
                }
            }
            // When cleanup failed, the remote agent may still exist, so the record is marked
            // obsolete rather than removed.
            if (runCleanupOnFailures && context != null && context.getAgentVolatileObject() != null) {
                if (cleanupFailed) {
                    markAgentVolatileObjectObsolete(context);
                } else {
                    removeAgentVolatileObject(context);
                }
            }
            // An AgentServiceException keeps its reason. A TimeoutException is classified by
            // defineAgentServiceExceptionReason, which may ping the host, so that branch can take
            // up to DEFAULT_PING_TIMEOUT longer.
            if (t instanceof AgentServiceException) {
                throw new AgentServiceException(t, ((AgentServiceException) t).getReason());
            } else if (t instanceof TimeoutException) {
                // failed to resolve host or can't connect: wrong port, connection refused, no route to host
                throw new AgentServiceException(t, defineAgentServiceExceptionReason(targetHost, t));
            } else if (t instanceof InvalidCredentialsException || (t instanceof SshCommunicationServiceException &&
                    t.getCause() instanceof IOException &&
                    Objects.equals(t.getCause().getMessage(), GANYMED_SSH2_PASSWORD_AUTHENTICATION_FAILED))) {
                // invalid credentials: password
                throw new AgentServiceException(t, AgentServiceConstants.REASON.INVALID_CREDENTIAL);
            } else if (t instanceof UserNotAllowException) {
                // UserNotAllowException is reported as USER_NOT_SUDO.
                throw new AgentServiceException(t, AgentServiceConstants.REASON.USER_NOT_SUDO);
            } else if (t instanceof AuthenticationMethodFailed && t.getMessage() != null && t.getMessage()
                    .contains(PASSWORD_AUTHENTICATION_FAILED)) {
                throw new AgentServiceException(t, AgentServiceConstants.REASON.PASSWORD_AUTHENTICATION_FAILED);
            } else {
                // Any other error is wrapped without a specific reason.
                throw new AgentServiceException(t);
            }
        } finally {
            // Runs only once a connection and builder exist. It deletes the temp folder and closes
            // the connection. Errors in either step are logged and not thrown, so they cannot
            // replace the result or exception of the try block.
            if (connection != null && builder != null) {
                try {
                    ssh.execCmd(getBuilder(builder).build(CLEAN_TMP_FOLDER));
                } catch (Throwable t) {
                    alerter.error(t);
                }
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Downloads the agent logs, then opens its own SSH connection and uninstalls. An
     * AgentServiceException is passed on unchanged and anything else is wrapped. The connection is
     * always closed.
     */
    @Override
    public void cleanup(com.company.product.services.deploy.smb.model.HostInfo hostInfo) throws AgentServiceException {
        Connection connection = null;

        try {
            // Done first because the uninstall removes the agent folder that holds the logs. Each
            // log download opens and closes its own SSH connection.
            downloadAgentLogs(hostInfo, null);

            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            // create ssh client
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger
                    (), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);

            ssh.configureBuilder(connectionInfo, builder);

            uninstallAgent(ssh, builder, hostInfo.getHost());

        } catch (AgentServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Runs the agent's uninstaller with a 15 second limit, deletes the agent folder, and then
     * confirms the folder is gone. Either a failed uninstaller or a leftover folder throws with
     * reason GENERIC. The message includes the host and the command output.
     */
    private void uninstallAgent(RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder, String host)
            throws Exception {
        alerter.l7info("services.agent.uninstall", new Object[]{host});
        ExecuteResponse uninstall = ssh.execCmd(getBuilder(builder).setMaxExecTimeout(SSH_EXEC_TIMEOUT)
                .build(KILL_AGENT));
        if (uninstall.isFailure()) {
            throw new AgentServiceException(Lang.get("services.agent.uninstall.failed", new Object[]{host,
                    uninstall.getExitCode(), uninstall.getResult()}), AgentServiceConstants.REASON.GENERIC);
        } else {
            // The result is ignored because the && chain can fail harmlessly.
            // CHECK_AGENT_FOLDER_GONE on the next line decides the outcome.
            ssh.execCmd(getBuilder(builder).build(CLEAN_FOLDER));
            ExecuteResponse left = ssh.execCmd(getBuilder(builder).build(CHECK_AGENT_FOLDER_GONE));
            if (left.isFailure()) {
                throw new AgentServiceException(Lang.get("services.agent.uninstall.folder.left",
                        new Object[]{host, left.getResult()}), AgentServiceConstants.REASON.GENERIC);
            }
        }
        alerter.l7info("services.agent.uninstall.done", new Object[]{host});
    }

    /**
     * Same as the argument form with an empty argument array.
     */
    @Override
    public ExecuteCommandResponse runCommand(com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            String scriptPath, StopListener stopListener) throws AgentServiceException {
        return runCommand(hostInfo, scriptPath, new String[]{}, stopListener);
    }

    /**
     * Runs a script over SSH with a 24 hour limit and reports only success or failure together
     * with the exit code; the script's output is not returned. Every error, including connection
     * failures, is wrapped in AgentServiceException.
     */
    @Override
    public ExecuteCommandResponse runCommand(com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            String scriptPath, String[] arguments, StopListener stopListener) throws AgentServiceException {
        Connection connection = null;

        try {
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            // create ssh client
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger
                    (), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection)
                    .setMaxExecTimeout(MAX_SCRIPT_EXEC_TIMEOUT);

            ssh.configureBuilder(connectionInfo, builder);

            // The script path and arguments are joined with single spaces. For example, "run.sh"
            // with {"-a", "x"} becomes "run.sh -a x".
            StringBuilder command = new StringBuilder(scriptPath);
            for (String arg : arguments) {
                command.append(' ').append(arg);
            }

            // getBuilder resets the builder, so the 24 hour limit set when the builder was created
            // has to be applied again here.
            ExecuteResponse response = ssh.execCmd(getBuilder(builder).setMaxExecTimeout(MAX_SCRIPT_EXEC_TIMEOUT)
                    .build(command.toString()));
            if (response.isSuccess()) {
                return ExecuteCommandResponse.success(response.getExitCode());
            } else {
                return ExecuteCommandResponse.failed(response.getExitCode());
            }
        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    @Override
    public ExecuteCommandResponse runCommand(com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            String scriptPath, OutputStream outputStream, StopListener stopListener) throws AgentServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String[] getEnvironmentalVariables(com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            String[] names, StopListener stopListener) throws AgentServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Runs the binary through the agent's transporter service rather than over SSH, so it needs a
     * running agent and the key in hostInfo. Its output goes to the alerter dump stream at INFO
     * severity. GenericException and PluginServiceException are wrapped; other runtime errors pass
     * through.
     */
    @Override
    public ExecuteCommandResponse runBinary(final com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            final String binaryPath, final String[] arguments, StopListener stopListener)
            throws AgentServiceException {
        try {
            createTransporterService();

            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            OutputStream dumpStream = alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO);
            ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo,
                    RtsUtils.convertUsername(hostInfo.getUsername()),
                    hostInfo.getPassword(), binaryPath, arguments, dumpStream, null);
            // The response is returned as is. A nonzero exit is logged, not thrown.
            ExecuteCommandResponse response = transporterService.executeCommand(request);
            alerter.l7info("services.agent.execute.result", new Object[]{binaryPath, response.isOk(), response
                    .getExitCode()});
            return response;
        } catch (GenericException | PluginServiceException e) {
            throw new AgentServiceException(e);
        }
    }

    @Override
    public ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws AgentServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public ExecuteCommandResponse runPowershellCommand(com.company.product.services.deploy.smb.model.HostInfo hostInfo, String scriptPath, OutputStream outputStream, StopListener stopListener) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Uploads a stream to an absolute remote path over its own SSH connection, closed in finally.
     * Errors from connecting or uploading are wrapped in AgentServiceException.
     */
    @Override
    public void uploadStream(com.company.product.services.deploy.smb.model.HostInfo hostInfo, String path,
            InputStream inputStream, StopListener stopListener) throws AgentServiceException {
        Connection connection = null;
        // The path is split at the last slash. For example, "/tmp/a/b.txt" gives folder "/tmp/a"
        // and file "b.txt". A path with no slash makes substring(0, -1) throw
        // StringIndexOutOfBoundsException here, before the try block.
        String folder = path.substring(0, path.lastIndexOf("/"));
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        try {
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            // create ssh client
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger
                    (), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);

            ssh.configureBuilder(connectionInfo, builder);

            UploadStreamRequest request = new UploadStreamRequest().setConnection(connection)
                    .setStream(inputStream)
                    .setUploadPath(folder)
                    .setFileName(fileName);
            ssh.uploadStream(request);
        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Opens a dedicated SSH connection, reads the remote file through downloadText and closes the
     * connection. Any failure is wrapped in AgentServiceException.
     */
    @Override
    public String downloadText(com.company.product.services.deploy.smb.model.HostInfo hostInfo, String path,
            StopListener stopListener) throws AgentServiceException {
        Connection connection = null;
        try {
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            // create ssh client
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger
                    (), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);

            ssh.configureBuilder(connectionInfo, builder);

            DownloadRequest request = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(path);
            return ssh.downloadText(request);

        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Streams a remote file into the caller's stream, which is not closed here, and returns the
     * SSH service's result unchanged. cleanup relies on this method through downloadAgentLogs.
     */
    @Override
    public int downloadToStream(com.company.product.services.deploy.smb.model.HostInfo hostInfo, String path,
            OutputStream os, StopListener stopListener) throws AgentServiceException {
        Connection connection = null;
        try {
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            // create ssh client
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger
                    (), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);

            ssh.configureBuilder(connectionInfo, builder);

            DownloadRequest request = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(path);

            return ssh.downloadFileToOutputStream(request, os);
        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    @Override
    public void uploadFileToAgentFolder(com.company.product.services.deploy.smb.model.HostInfo hostInfo, File file,
            StopListener stopListener) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Every command in this class is built after this reset, with sudo mode SKIP. Options such as
     * the 15 second limit are set after the call, so they apply to that one command only.
     */
    private ExecuteRequest.Builder getBuilder(ExecuteRequest.Builder builder) {
        return builder.reset().setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
    }

    /**
     * A private key selects key-based credentials, with the password passed along as well. Without
     * a key, plain username and password are used.
     */
    private EntranceCredentials getEntranceCredentials(Credential credential) {
        return null == credential.getPrivateKey()
                ? new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword())
                : new LinuxPkiCredentials(String.valueOf(credential.getPrivateKey()), credential.getUsername(),
                        credential.getPassword());
    }

    /**
     * Same choice as the Credential overload, made from the values stored in a HostInfo.
     */
    private EntranceCredentials getEntranceCredentials(com.company.product.services.deploy.smb.model.HostInfo hostInfo) {
        return null == hostInfo.getPrivateKey()
                ? new UsernamePasswordCredentials(hostInfo.getUsername(), hostInfo.getPassword())
                : new LinuxPkiCredentials(String.valueOf(hostInfo.getPrivateKey()), hostInfo.getUsername(),
                        hostInfo.getPassword());
    }

    /**
     * A refused connection, or a host that answers ping within 5 seconds, is reported as
     * SSH_DISABLED, meaning the host is up but SSH is not reachable. Otherwise the reason is
     * CONNECTION_TIMEOUT.
     */
    private AgentServiceConstants.REASON defineAgentServiceExceptionReason(String host, Throwable throwable) {
        return (isSshRefusal(throwable) || NetUtils.ping(host, DEFAULT_PING_TIMEOUT))
                ? AgentServiceConstants.REASON.SSH_DISABLED
                : AgentServiceConstants.REASON.CONNECTION_TIMEOUT;
    }

    /**
     * A connection is counted as refused when either the exception's cause or a TimeoutException's
     * connect failure is a ConnectException. A TimeoutException carrying proxy info never counts,
     * because the error then comes from the proxy hop.
     */
    private static boolean isSshRefusal(Throwable throwable) {
        if (throwable instanceof TimeoutException
                && ((TimeoutException) throwable).getTransporterHostProxyInfoDto() != null) {
            // If a proxy is used, we don't expect real connection error
            return false;
        }

        return (throwable.getCause() instanceof ConnectException)
                || (throwable instanceof TimeoutException
                        && ((TimeoutException) throwable).getConnectFailure() instanceof ConnectException);
    }

    /**
     * A null listener means the operation cannot be stopped.
     */
    private void assertNotStopped(@N StopListener stopListener) throws AgentServiceException {
        if (stopListener != null && stopListener.isStopped()) {
            throw new AgentServiceException(AgentServiceConstants.REASON.STOPPED);
        }
    }

    /**
     * Queries the account's password attributes with a 15 second limit and no sudo. Null output
     * counts as not expired, so a failed query never blocks the install.
     */
    private boolean isPasswordExpired(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh,
            String username) throws IOException, InterruptedException {
        ExecuteRequest request = builder.reset()
                .setMaxExecTimeout(SSH_EXEC_TIMEOUT)
                .setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                .build(getPasswordExpiryCommand(username));
        ExecuteResponse out = ssh.execCmd(request);
        String result = out.getResult();
        if (result == null) {
            return false;
        }
        return isPasswordExpired(result);
    }

    /**
     * The user name is single-quoted so that spaces or shell characters in it reach lsuser as one
     * argument.
     */
    protected String getPasswordExpiryCommand(String username) {
        return "lsuser -a expires lastupdate maxage " + shellQuote(username);
    }

    /**
     * Reads the non-null output of getPasswordExpiryCommand.
     */
    protected boolean isPasswordExpired(String result) {
        // maxage is in weeks and lastupdate in epoch seconds. For example, lastupdate=1000 and
        // maxage=2 give an expiry of 1000 + 2 * 604800 = 1210600 seconds. When either attribute is
        // missing or 0, the password is treated as not expiring.
        long maxAgeWeeks = parseLsuserAttr(result, "maxage");
        long lastUpdate = parseLsuserAttr(result, "lastupdate");
        if (maxAgeWeeks > 0 && lastUpdate > 0) {
            long expiryEpochSeconds = lastUpdate + maxAgeWeeks * 7L * 24L * 60L * 60L;
            long nowEpochSeconds = System.currentTimeMillis() / 1000;
            return nowEpochSeconds >= expiryEpochSeconds;
        }
        return false;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (end quote, escaped
     * quote, reopen). For example, o'neil becomes 'o'\''neil'. A null value becomes the text null.
     */
    protected static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Splits the output on whitespace and reads the first token that starts with "key=". For
     * example, "user expires=0 maxage=4" gives 4 for maxage and 0 for lastupdate. A missing or
     * non-numeric value gives 0.
     */
    private static long parseLsuserAttr(String output, String key) {
        String prefix = key + "=";
        for (String token : output.trim().split("\\s+")) {
            if (token.startsWith(prefix)) {
                return NumberUtils.toLong(token.substring(prefix.length()), 0);
            }
        }
        return 0;
    }

    /**
     * Output is lowercased and trimmed before AgentOS parses it. A failed command returns null,
     * which checkTargetOs rejects.
     */
    private AgentOS getAgentOs(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh) throws
            IOException, InterruptedException {
        ExecuteRequest request = builder.reset()
                .setMaxExecTimeout(SSH_EXEC_TIMEOUT)
                .setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                .build(getAgentOsCommand());
        ExecuteResponse out = ssh.execCmd(request);
        if (out.isSuccess()) {
            AgentOS agentOS = new AgentOS(out.getResult().toLowerCase().trim());
            alerter.info(agentOS.toString());
            return agentOS;
        }

        return null;
    }

    /**
     * Prints "kernel::name::version::arch::pseudoname::release" for AgentOS.
     */
    protected String getAgentOsCommand() {
        return "kernel_name=`uname -s`; " +
                "kernel_release=$(oslevel -s); " +
                "dist=`uname -s`; " +
                "pseudoname=`uname -p`; " +
                "rev=$(oslevel); " +
                "machine=$(bootinfo -K); " +
                "echo \"${kernel_name}::${dist}::${rev}::${machine}::${pseudoname}::${kernel_release}\"";
    }

    /**
     * The operating system of the hosts served; a service for another system overrides these and the commands below.
     */
    protected SshConnectionInfo.TARGET_OS getTargetOs() {
        return SshConnectionInfo.TARGET_OS.AIX;
    }

    /**
     * Selects which installer package install fetches from package storage.
     */
    protected PackageStorageConstants.PACKAGE_OS getPackageOs() {
        return PackageStorageConstants.PACKAGE_OS.PHYSICAL_IBM_AIX;
    }

    /**
     * OS type stored in each HostInfo built by getCurrentHostInfo.
     */
    protected HostInfo.OS_TYPE getHostOsType() {
        return HostInfo.OS_TYPE.AIX;
    }

    /**
     * OS type recorded on the agent's volatile object.
     */
    protected PhysicalConstants.OS_TYPE getPhysicalOsType() {
        return PhysicalConstants.OS_TYPE.AIX;
    }

    /**
     * install runs this after the certificate and bhsvc.id are uploaded.
     */
    protected String getStartBhsvcCommand() {
        return START_BHSVC;
    }

    /**
     * install runs this after the installer is uploaded to TMP_FOLDER and before chmod.
     */
    protected String getRunInstallerCommand() {
        return RUN_INSTALLER_AIX;
    }

    /**
     * Used by both the polling loop and the final listen check, so an override must print the port
     * when the agent is listening.
     */
    protected String getCheckStartedAgentCommand() {
        return CHECK_STARTED_AGENT;
    }

    /**
     * Null means OS detection failed. Otherwise the parsed name decides whether the reported
     * values are supported.
     */
    private boolean checkTargetOs(AgentOS agentOS) {
        return agentOS != null && agentOS.getName().isValidOs(agentOS);
    }

    /**
     * Builds a HostInfo with the key-based constructor when the credential has a private key,
     * otherwise with the password one. It sets the agent port 9445 and the SSH port used for this
     * session.
     */
    private com.company.product.services.deploy.smb.model.HostInfo getCurrentHostInfo(Credential credential, String targetHost, int sshPort) {
        com.company.product.services.deploy.smb.model.HostInfo hostInfo = (null == credential.getPrivateKey())
                ? new com.company.product.services.deploy.smb.model.HostInfo(targetHost, credential.getUsername(), credential.getPassword(),
                        getHostOsType())
                : new com.company.product.services.deploy.smb.model.HostInfo(targetHost, credential.getUsername(),
                        credential.getPrivateKey(), credential.getPassword(), getHostOsType());
        return hostInfo.setPort(AGENT_PORT).setSshPort(sshPort);
    }

    /**
     * Registers the agent as a volatile object keyed by the session context's UUID. It then stores
     * the request on the context, which is how install's catch block finds it to remove or mark
     * obsolete. Any failure is logged and rethrown as RtsItemRecoveryServiceException, which
     * install wraps like any other error.
     */
    void createAgentVolatileObject(AgentSessionContext context, com.company.product.services.deploy.smb.model.HostInfo hostInfo) throws RtsItemRecoveryServiceException {
        try {
            VolatileObjectInfo volatileInfo = AgentVolatileObjectInfo.forSshHost(hostInfo).setWindows(false).setOsType(getPhysicalOsType());
            ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectInfo(volatileInfo)
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());
            volatileObjectService.create(request);
            context.setAgentVolatileObject(request);
        } catch (Throwable th) {
            alerter.error(th);
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    private void runCheckService(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh)
            throws InterruptedException, AgentServiceException, IOException {
        // The script is read from the classpath and uploaded into TMP_FOLDER. try-with-resources
        // closes the resource stream before the script runs.
        try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + CHECK_SERVICE_FILE)) {
            UploadStreamRequest uploadStreamRequest = new UploadStreamRequest()
                    .setConnection(builder.getConnection())
                    .setStream(inputStream)
                    .setUploadPath(TMP_FOLDER)
                    .setFileName(CHECK_SERVICE_FILE);
            ssh.uploadStream(uploadStreamRequest);
        }

        // run the uploaded check service script on target
        ExecuteResponse response = ssh.execCmd(getBuilder(builder).build(RUN_CHECK_SERVICE));
        // On failure the agent folder is deleted before checkServiceExitCode is called, so nothing
        // from this attempt remains under it.
        if (response.isFailure()) {
            // Clear installation if check service is failed
            ssh.execCmd(getBuilder(builder).build(CLEAN_FOLDER));
            checkServiceExitCode(response.getExitCode());
        }
    }

    /**
     * Used inside the polling loop. Any error other than an interrupt counts as not yet listening
     * so that polling continues. An interrupt is rethrown, which aborts the install.
     */
    private boolean isAgentListening(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh)
            throws InterruptedException {
        try {
            ExecuteResponse response = ssh.execCmd(getBuilder(builder).build(getCheckStartedAgentCommand()));
            if (response == null || !response.isSuccess() || response.getResult() == null) {
                return false;
            }

            String responseText = response.getResult().replaceAll("(\\r|\\n)", "");
            return responseText.contains(AGENT_PORT_STR);
        } catch (InterruptedException ie) {
            throw ie;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Unlike isAgentListening, errors from execCmd propagate here instead of being read as not
     * listening.
     */
    private void checkAgentStartedOnPort(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh)
            throws IOException, InterruptedException, AgentServiceException {
        //check if agent is listening port 9445
        ExecuteResponse response = ssh.execCmd(getBuilder(builder).build(getCheckStartedAgentCommand()));
        // SERVICE_NOT_STARTED is thrown when the command fails, as grep does when nothing
        // matches, or when it succeeds without the port in its output. Otherwise this returns and
        // the connection test runs next.
        if (response.isSuccess()) {
            String responseText = response.getResult().replaceAll("(\\r|\\n)", "");
            if (!responseText.contains(AGENT_PORT_STR)) {
                throw new AgentServiceException(AgentServiceConstants.REASON.SERVICE_NOT_STARTED);
            }
        } else {
            throw new AgentServiceException(AgentServiceConstants.REASON.SERVICE_NOT_STARTED);
        }
    }

    /**
     * Sends up to four probes, 5 seconds apart. After each failed probe the test retryCount++ < 3
     * compares 0, 1, 2 and then 3, so three retries follow the first probe. An interrupted sleep
     * is only logged, and the next probe runs at once. TCP9445_BLOCKED is thrown only when every
     * probe fails.
     */
    private void testConnection(com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            StopListener stopListener) throws AgentServiceException {
        try {
            createTransporterService();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            alerter.l7info("services.agent.ping.start", new Object[]{
                    transporterHostInfo.getHost(),
                    "" + transporterHostInfo.getPort()
            });
            int retryCount = 0;
            ProbeTransporterResponse response;
            do {
                assertNotStopped(stopListener);

                if (retryCount > 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        alerter.error(e);
                    }
                }
                response = transporterService.probeTransporter(ProbeTransporterRequest.builder()
                        .transporter(transporterHostInfo)
                        .build());
                if (response.isAvailable()) {
                    alerter.l7info("services.agent.ping.success", new Object[]{
                            transporterHostInfo.getHost(),
                            "" + transporterHostInfo.getPort(),
                            response.getCapabilityInfo().getOs(),
                            response.getVersion()});

                    // if agent available test credentials
                    testCredentials(hostInfo, stopListener);
                } else {
                    alerter.l7error("services.agent.ping.failed", new Object[]{
                            transporterHostInfo.getHost(),
                            "" + transporterHostInfo.getPort(),
                            response.getError()});
                }
            } while (retryCount++ < 3 && !response.isAvailable());
            if (!response.isAvailable()) {
                throw new AgentServiceException(AgentServiceConstants.REASON.TCP9445_BLOCKED);
            }
        } catch (GenericException | PluginServiceException e) {
            alerter.l7error("services.agent.ping.exception", new Object[]{e.getMessage(),
                    e.getClass()
                            .getSimpleName()});
            throw new AgentServiceException(e);
        }
    }

    private void testCredentials(com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            StopListener stopListener) throws AgentServiceException {
        // Runs the agent's version query through the transporter. The response is not inspected,
        // so only exceptions count as failures.
        runBinary(hostInfo, CHECK_COMMAND, CHECK_COMMAND_ARGS, stopListener);
    }

    /**
     * Creates the transporter service through a universal plugin on first use and reuses it
     * afterwards. runBinary and testConnection both call this before touching transporterService.
     */
    private void createTransporterService() throws PluginServiceException {
        if (transporterService == null) {
            UniversalPlugin universalPlugin = (UniversalPlugin) pluginService.createPluginInstance(
                    PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                    new PluginLogServiceImpl(alerter, alerterDump)
            );
            transporterService = universalPlugin.getTransporterService();
        }
    }

    /**
     * Copies each agent log into the alerter's INFO output. A log that cannot be read is logged
     * and skipped, so cleanup still goes on to uninstall. The stop listener is always null here.
     */
    private void downloadAgentLogs(com.company.product.services.deploy.smb.model.HostInfo hostInfo,
            StopListener stopListener) {
        alerter.l7info("services.agent.download.agent.logs", new Object[]{hostInfo.getHost()});
        for (String logName : AGENT_LOGS) {
            String log = LOG_FOLDER + logName;
            alerter.l7info("services.agent.agent.log.content", new Object[]{logName, hostInfo.getHost()});
            // try-with-resources closes the alerter stream after each file, so each log is written
            // as a separate block.
            try (OutputStream os = alerter.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                downloadToStream(hostInfo, log, os, stopListener);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Falls back to SSH port 22 when the HostInfo has no SSH port.
     */
    private SshConnectionInfo createConnectionInfo(com.company.product.services.deploy.smb.model.HostInfo hostInfo) {
        return new SshConnectionInfo(hostInfo.getHost(),
                hostInfo.getSshPort() != null ? hostInfo.getSshPort() : 22,
                getTargetOs(), getEntranceCredentials(hostInfo));
    }
}
