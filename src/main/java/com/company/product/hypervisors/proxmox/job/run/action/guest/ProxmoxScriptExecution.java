package com.company.product.hypervisors.proxmox.job.run.action.guest;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.job.run.action.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.AbstractScriptExecution;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs programs and moves files inside a Proxmox guest through the QEMU guest agent (agent exec,
 * exec-status, file-read and file-write). The agent runs as the guest's system account, so the
 * credential is not sent to the guest.
 */
@Component("ProxmoxScriptExecution")
public class ProxmoxScriptExecution extends AbstractScriptExecution {

    private static final String WINDOWS_COMMAND_PROMPT = "cmd.exe";
    private static final String WINDOWS_COMMAND_PROMPT_ARG1 = "/c";
    private static final String LINUX_SHELL = "/bin/sh";
    private static final String LINUX_SHELL_ARG1 = "-c";

    private static final String WINDOWS_TEMP_PATH_COMMAND = "echo %TEMP%";
    private static final String LINUX_TEMP_PATH_COMMAND = "echo ${TMPDIR:-/tmp}";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("ProxmoxGuestOperationService")
    private GuestOperationService guestOperationService;

    /**
     * Checks that the guest agent of the VM answers, so that the calls that follow can reach the
     * guest.
     */
    @Override
    @Transactional(readOnly = true)
    public void init(VirtualMachine vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine virtualMachine = toProxmoxVm(vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            ProxmoxHttpResponse response = service.qemuGuestAgentStatus(
                    new VirtualMachineRequest(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString()));
            if (service.isErrorCode(response.getStatusCode())) {
                throw new ServiceConfigurationException("QEMU guest agent of " + virtualMachine.getName()
                        + " does not answer: " + response.getReason());
            }
        }
    }

    @Override
    public void createFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        guestOperationService.createFolder(vm, credential, path);
    }

    @Override
    public void deleteFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        guestOperationService.deleteFolder(vm, credential, path);
    }

    @Override
    public void uploadFile(VirtualMachine vm, Identifiable credential, InputStream stream, String path) throws Exception {
        guestOperationService.uploadFile(vm, credential, stream, path);
    }

    @Override
    public String downloadFile(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        return guestOperationService.downloadFile(vm, credential, path);
    }

    /**
     * The path and the arguments form one command line, run by cmd.exe /c on Windows and by
     * /bin/sh -c elsewhere, so that shell built-ins such as rmdir work too.
     */
    @Override
    public Integer startProgramInGuest(VirtualMachine vm, Identifiable credential, String path, String arguments,
            @N StopListener stopListener) throws Exception {
        String commandLine = StringUtils.isBlank(arguments) ? path : path + " " + arguments;
        return guestOperationService.startProgramInGuest(vm, credential, toShellCommand(vm, commandLine), stopListener);
    }

    @Override
    public String getTempPathInGuest(VirtualMachine vm, Identifiable credential, @N StopListener stopListener)
            throws Exception {
        String command = isWindows(vm) ? WINDOWS_TEMP_PATH_COMMAND : LINUX_TEMP_PATH_COMMAND;
        String output = runAndGetOutput(vm, credential, command, stopListener);
        return output == null ? null : output.trim();
    }

    /**
     * All values are echoed by one command, one a line; a variable that is not set gives an empty
     * value.
     */
    @Override
    public String[] readEnvironmentVariableInGuest(VirtualMachine vm, Identifiable credential, String[] names,
            @N StopListener stopListener) throws Exception {
        boolean windows = isWindows(vm);
        StringBuilder command = new StringBuilder();
        for (String name : names) {
            if (command.length() > 0) {
                command.append(windows ? "&" : ";");
            }
            if (windows) {
                // "echo." prints an empty line when the variable is empty
                command.append("echo.%").append(name).append('%');
            } else {
                command.append("printf '%s\\n' \"$(printenv '").append(name.replace("'", "'\\''")).append("')\"");
            }
        }

        String output = runAndGetOutput(vm, credential, command.toString(), stopListener);
        String[] lines = output == null ? new String[0] : output.split("\\r?\\n", -1);
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String value = i < lines.length ? lines[i].trim() : "";
            // cmd.exe leaves an unset variable as its own %name% text
            values[i] = windows && value.equals("%" + names[i] + "%") ? "" : value;
        }
        return values;
    }

    @Override
    protected boolean isInvalidCredential(Exception exception) {
        // The guest agent takes no guest login, so no failure means a rejected guest credential.
        return false;
    }

    @Override
    protected boolean isAccessDenied(Exception exception) {
        return ExceptionUtils.indexOfThrowable(exception, AccessForbiddenException.class) >= 0;
    }

    private String runAndGetOutput(VirtualMachine vm, Identifiable credential, String commandLine,
            @N StopListener stopListener) throws Exception {
        GuestProgramExecutionResponse response = guestOperationService.startProgramInGuestAndGetOutput(vm, credential,
                toShellCommand(vm, commandLine), stopListener);
        if (response.getExitCode() == null || response.getExitCode() != 0) {
            alerter.warn("Command {} in {} ended with exit code {}: {}", commandLine, vm.getName(),
                    response.getExitCode(), response.getOutput());
            return null;
        }
        return response.getOutput();
    }

    private String[] toShellCommand(VirtualMachine vm, String commandLine) {
        String[] command = isWindows(vm)
                ? new String[] {WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1, commandLine}
                : new String[] {LINUX_SHELL, LINUX_SHELL_ARG1, commandLine};
        alerter.debug("Running {} in {}", Arrays.toString(command), vm.getName());
        return command;
    }

    private boolean isWindows(VirtualMachine vm) {
        return vm.isWindowsPlatform();
    }

    private com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine toProxmoxVm(VirtualMachine vm)
            throws Exception {
        if (!(vm instanceof com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)) {
            throw new ServiceConfigurationException("Not a Proxmox VM: " + (vm == null ? null : vm.getName()));
        }
        return gr.reattach((com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine) vm);
    }
}
