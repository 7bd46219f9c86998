package com.company.product.services.agent;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs commands and transfers files on hosts through an installed agent.
 */
public interface AgentService {
    void checkPrerequisites(Credential credential, Integer port, StopListener progressService) throws AgentServiceException;

    void checkPrerequisites(Credential credential, Integer port, Long timeout, StopListener progressService) throws AgentServiceException;

    HostInfo install(Credential credential, @N Integer port, StopListener progressService) throws AgentServiceException;

    HostInfo install(Credential credential, Integer port, boolean sendSudoRequest, boolean restoreSession, StopListener progressService) throws AgentServiceException;

    HostInfo install(AgentInstallRequest request) throws AgentServiceException;

    void cleanup(HostInfo hostInfo) throws AgentServiceException;

    /**
     * Cleanup with control over log download. The default ignores the flag and delegates to
     * {@link #cleanup(HostInfo)}.
     *
     * @param hostInfo the host information
     * @param downloadLogs whether to download logs before cleanup
     * @throws AgentServiceException if cleanup fails
     */
    default void cleanup(HostInfo hostInfo, boolean downloadLogs) throws AgentServiceException {
        // Chain: the three-argument cleanup calls the two-argument one, which calls this.
        // Overriding a lower level changes every default above it.
        cleanup(hostInfo);
    }

    /**
     * Extended cleanup method with control over service polling behavior.
     * The default ignores the polling flag and delegates to {@link #cleanup(HostInfo, boolean)}.
     *
     * @param hostInfo the host information
     * @param downloadLogs whether to download logs before cleanup
     * @param fastServicePolling whether to use fast service polling during shutdown
     * @throws AgentServiceException if cleanup fails
     */
    default void cleanup(HostInfo hostInfo, boolean downloadLogs, boolean fastServicePolling) throws AgentServiceException {
        // fastServicePolling is dropped here unless an implementation overrides this.
        cleanup(hostInfo, downloadLogs);
    }

    /**
     * Cleanup for graceful shutdown.
     * <p>
     * The default performs a normal cleanup without downloading logs.
     *
     * @param hostInfo the host information for cleanup
     * @throws AgentServiceException if cleanup fails
     */
    default void cleanupForShutdown(HostInfo hostInfo) throws AgentServiceException {
        // Goes through the two-argument overload with false. Overriding that overload also changes
        // shutdown cleanup.
        cleanup(hostInfo, false);
    }

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, StopListener progressService)
            throws AgentServiceException;

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, String[] params,
            StopListener progressService) throws AgentServiceException;

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, OutputStream outputStream, StopListener progressService) throws AgentServiceException;

    String[] getEnvironmentalVariables(HostInfo hostInfo, String[] names, StopListener progressService) throws AgentServiceException;

    ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, String[] params,
            StopListener progressService) throws AgentServiceException;

    ExecuteCommandResponse runCommand(AgentExecuteCommandRequest agentExecuteCommandRequest) throws AgentServiceException;

    ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, String command,
                                                OutputStream outputStream, StopListener progressService)
            throws AgentServiceException;

    void uploadStream(HostInfo hostInfo, String filename, InputStream inputStream,
            StopListener progressService) throws AgentServiceException;

    String downloadText(HostInfo hostInfo, String filename, StopListener progressService)
            throws AgentServiceException;

    int downloadToStream(HostInfo hostInfo, String filename, OutputStream outputStream, StopListener progressService) throws AgentServiceException;

    /**
     * Unlike the other methods, this throws SmbDeploymentServiceException rather than
     * AgentServiceException.
     */
    void uploadFileToAgentFolder(HostInfo hostInfo, File file, StopListener progressService)
        throws SmbDeploymentServiceException;
}
