package com.company.product.services.agent;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.AbstractScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;

import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs programs and moves files inside a VM through the agent that the job installed in it (the
 * AgentHolder of the job object run). The agent holds the login it was installed with, so the
 * credential passed to the methods is not used. One instance serves one VM: init binds it.
 */
@Component("AgentScriptExecution")
@Scope("prototype")
public class AgentScriptExecution extends AbstractScriptExecution {

    private static final String LINUX_DEFAULT_TEMP_PATH = "/tmp";
    private static final String LINUX_TEMP_PATH_VARIABLE = "TMPDIR";
    private static final String WINDOWS_TEMP_PATH_VARIABLE = "TEMP";

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    @Qualifier("AixAgentService")
    private AgentService aixAgentService;

    private HostInfo hostInfo;
    private AgentService agentService;

    /**
     * Binds this instance to the agent installed in the VM for the job object run.
     *
     * @throws ServiceConfigurationException when no agent is installed, with the reason the
     *                                       installation recorded
     */
    @Override
    public void init(VirtualMachine vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        AgentHolder agentHolder = jobObjectRunContext.getActionState(AgentHolder.class);
        if (!AgentHolder.isInstalled(agentHolder)) {
            String reason = agentHolder != null && agentHolder.getReason() != null
                    ? agentHolder.getReason()
                    : "No agent is installed in " + vm.getName();
            throw new ServiceConfigurationException(reason);
        }
        hostInfo = agentHolder.getHostInfo();
        agentService = toAgentService(hostInfo.getOsType());
    }

    @Override
    public void createFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        String command = isWindows()
                ? "if not exist " + quote(path) + " mkdir " + quote(path)
                : "mkdir -p " + quote(path);
        assertSucceeded(runCommand(command, null), command);
    }

    @Override
    public void deleteFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        String command = isWindows()
                ? "rmdir /s /q " + quote(path)
                : "rm -rf " + quote(path);
        assertSucceeded(runCommand(command, null), command);
    }

    @Override
    public void uploadFile(VirtualMachine vm, Identifiable credential, InputStream stream, String path) throws Exception {
        assertInitialized();
        agentService.uploadStream(hostInfo, path, stream, null);
    }

    @Override
    public String downloadFile(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        assertInitialized();
        return agentService.downloadText(hostInfo, path, null);
    }

    /**
     * The path and the arguments form one command line for the agent's shell.
     */
    @Override
    public Integer startProgramInGuest(VirtualMachine vm, Identifiable credential, String path, String arguments,
            @N StopListener stopListener) throws Exception {
        String command = StringUtils.isBlank(arguments) ? path : path + " " + arguments;
        ExecuteCommandResponse response = runCommand(command, stopListener);
        return response == null ? null : response.getExitCode();
    }

    @Override
    public String getTempPathInGuest(VirtualMachine vm, Identifiable credential, @N StopListener stopListener)
            throws Exception {
        if (isWindows()) {
            String[] values = readEnvironmentVariableInGuest(vm, credential, new String[] {WINDOWS_TEMP_PATH_VARIABLE},
                    stopListener);
            return values.length == 0 ? null : values[0];
        }
        String[] values = readEnvironmentVariableInGuest(vm, credential, new String[] {LINUX_TEMP_PATH_VARIABLE},
                stopListener);
        return values.length == 0 || StringUtils.isBlank(values[0]) ? LINUX_DEFAULT_TEMP_PATH : values[0];
    }

    /**
     * Windows agents read the variables through PowerShell. Unix-like agents give no command
     * output, so the values are written to a file in the guest, read back and the file removed.
     */
    @Override
    public String[] readEnvironmentVariableInGuest(VirtualMachine vm, Identifiable credential, String[] names,
            @N StopListener stopListener) throws Exception {
        assertInitialized();
        String[] values;
        if (isWindows()) {
            values = agentService.getEnvironmentalVariables(hostInfo, names, stopListener);
            if (values == null) {
                throw new AgentServiceException("Cannot read environment variables in " + vm.getName(),
                        AgentServiceConstants.REASON.GENERIC);
            }
        } else {
            values = readUnixEnvironmentVariables(names, stopListener);
        }

        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = i < values.length && values[i] != null ? values[i].trim() : "";
        }
        return result;
    }

    @Override
    protected boolean isInvalidCredential(Exception exception) {
        AgentServiceException agentException = findAgentException(exception);
        return agentException != null && agentException.getReason() == AgentServiceConstants.REASON.INVALID_CREDENTIAL;
    }

    @Override
    protected boolean isAccessDenied(Exception exception) {
        AgentServiceException agentException = findAgentException(exception);
        return agentException != null
                && (agentException.getReason() == AgentServiceConstants.REASON.ACCESS_DENIED
                || agentException.getReason() == AgentServiceConstants.REASON.NET_ACCESS_DENIED);
    }

    private String[] readUnixEnvironmentVariables(String[] names, @N StopListener stopListener) throws Exception {
        String file = LINUX_DEFAULT_TEMP_PATH + "/acme_env_" + UUID.randomUUID() + ".txt";
        StringBuilder command = new StringBuilder("{");
        for (String name : names) {
            command.append(" printf '%s\\n' \"$(printenv ").append(quote(name)).append(")\";");
        }
        command.append(" } > ").append(quote(file));
        try {
            assertSucceeded(runCommand(command.toString(), stopListener), command.toString());
            String content = agentService.downloadText(hostInfo, file, stopListener);
            return content == null ? new String[0] : content.split("\\r?\\n", -1);
        } finally {
            runCommand("rm -f " + quote(file), null);
        }
    }

    private ExecuteCommandResponse runCommand(String command, @N StopListener stopListener) throws Exception {
        assertInitialized();
        return agentService.runCommand(hostInfo, command, stopListener);
    }

    private void assertSucceeded(ExecuteCommandResponse response, String command) throws AgentServiceException {
        if (response != null && !response.isOk()) {
            throw new AgentServiceException("Command " + command + " ended with " + response.getResult()
                    + " and exit code " + response.getExitCode(), AgentServiceConstants.REASON.GENERIC);
        }
    }

    /**
     * Quotes a path for the agent's shell. On Windows a trailing backslash is dropped, so that it
     * cannot escape the closing quote (c:\acme\ becomes c:\acme).
     */
    private String quote(String value) {
        if (isWindows()) {
            String path = value.length() > 3 ? StringUtils.stripEnd(value, "\\") : value;
            return "\"" + path + "\"";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private boolean isWindows() {
        return hostInfo.getOsType() == HostInfo.OS_TYPE.WINDOWS;
    }

    private void assertInitialized() throws ServiceConfigurationException {
        if (agentService == null) {
            throw new ServiceConfigurationException("The agent script execution is used before init");
        }
    }

    private AgentService toAgentService(HostInfo.OS_TYPE osType) throws ServiceConfigurationException {
        if (osType == null) {
            throw new ServiceConfigurationException("The OS of the agent host is unknown");
        }
        switch (osType) {
            case WINDOWS:
                return windowsAgentService;
            case LINUX:
                return linuxAgentService;
            case AIX:
                return aixAgentService;
            default:
                throw new ServiceConfigurationException("No agent is available for OS " + osType);
        }
    }

    private static AgentServiceException findAgentException(Exception exception) {
        int index = ExceptionUtils.indexOfThrowable(exception, AgentServiceException.class);
        return index < 0 ? null : (AgentServiceException) ExceptionUtils.getThrowableList(exception).get(index);
    }
}
