package com.company.product.services.transporter.discovery;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.AbstractScriptExecution;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs programs and moves files on a physical machine through the transporter installed on it.
 * A null credential means the one of the machine's discovery item. One instance serves one
 * machine: init binds it to the machine's transporter.
 */
@Component("TransporterScriptExecution")
@Scope("prototype")
public class TransporterScriptExecution extends AbstractScriptExecution {

    /**
     * Limit of each command, in seconds.
     */
    private static final int EXECUTE_TIMEOUT = 24 * 60 * 60;
    private static final String WINDOWS_TEMP_PATH_VARIABLE = "TEMP";
    private static final String LINUX_TEMP_PATH_VARIABLE = "TMPDIR";
    private static final String LINUX_DEFAULT_TEMP_PATH = "/tmp";
    private static final String LINUX_SHELL_ARG1 = "-c";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    private TransporterHost transporterHost;
    private Credential machineCredential;
    private boolean windows;

    /**
     * Binds this instance to the transporter of the physical machine and to the credential of its
     * discovery item.
     *
     * @throws ServiceConfigurationException when the VM is no physical machine or no transporter
     *                                       is installed on it
     */
    @Override
    @Transactional(readOnly = true)
    public void init(VirtualMachine vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        if (!(vm instanceof PhysicalMachine)) {
            throw new ServiceConfigurationException("Not a physical machine: " + vm.getName());
        }
        PhysicalMachine pm = gr.reattach((PhysicalMachine) vm);
        TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
        if (th == null) {
            throw new ServiceConfigurationException("No transporter is installed on " + pm.getName());
        }
        PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
        transporterHost = th;
        machineCredential = physicalDiscoveryItemService.getCredentials(di);
        windows = pm.isWindowsPlatform();
    }

    @Override
    public void createFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        if (windows) {
            transporterDiscoveryService.createFolder(transporterHost(), toCredential(credential), path,
                    EXECUTE_TIMEOUT, null);
        } else {
            runLinux(credential, "mkdir -p " + quoteLinux(path), null);
        }
    }

    @Override
    public void deleteFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        if (windows) {
            transporterDiscoveryService.deleteFolder(transporterHost(), toCredential(credential), path,
                    EXECUTE_TIMEOUT, null);
        } else {
            runLinux(credential, "rm -rf " + quoteLinux(path), null);
        }
    }

    @Override
    public void uploadFile(VirtualMachine vm, Identifiable credential, InputStream stream, String path) throws Exception {
        transporterDiscoveryService.uploadFile(transporterHost(), toCredential(credential), stream, path, null);
    }

    @Override
    public String downloadFile(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        if (windows) {
            return transporterDiscoveryService.downloadText(transporterHost(), toCredential(credential), path,
                    EXECUTE_TIMEOUT, null);
        }
        return runLinux(credential, "cat " + quoteLinux(path), null);
    }

    /**
     * The path and the arguments form one command line, run by cmd.exe /C on Windows and by
     * /bin/sh -c elsewhere.
     */
    @Override
    public Integer startProgramInGuest(VirtualMachine vm, Identifiable credential, String path, String arguments,
            @N StopListener stopListener) throws Exception {
        String command = StringUtils.isBlank(arguments) ? path : path + " " + arguments;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExecuteCommandResponse response = windows
                ? transporterDiscoveryService.executeCommand(transporterHost(), toCredential(credential), command,
                output, EXECUTE_TIMEOUT, stopListener)
                : transporterDiscoveryService.executeCommandLinux(transporterHost(), toCredential(credential),
                new String[] {LINUX_SHELL_ARG1, command}, output, EXECUTE_TIMEOUT, stopListener);
        alerter.debug("Command {} ended with {}, exit code {}: {}", command, response.getResult(),
                response.getExitCode(), output.toString(StandardCharsets.UTF_8));
        return response.getExitCode();
    }

    @Override
    public String getTempPathInGuest(VirtualMachine vm, Identifiable credential, @N StopListener stopListener)
            throws Exception {
        String name = windows ? WINDOWS_TEMP_PATH_VARIABLE : LINUX_TEMP_PATH_VARIABLE;
        String value = readEnvironmentVariableInGuest(vm, credential, new String[] {name}, stopListener)[0];
        return windows || StringUtils.isNotBlank(value) ? value : LINUX_DEFAULT_TEMP_PATH;
    }

    @Override
    public String[] readEnvironmentVariableInGuest(VirtualMachine vm, Identifiable credential, String[] names,
            @N StopListener stopListener) throws Exception {
        String[] values;
        if (windows) {
            values = transporterDiscoveryService.getEnvironmentalVariables(transporterHost(), toCredential(credential),
                    names, EXECUTE_TIMEOUT, stopListener);
        } else {
            StringBuilder command = new StringBuilder();
            for (String name : names) {
                command.append("printf '%s\\n' \"$(printenv ").append(quoteLinux(name)).append(")\";");
            }
            String output = runLinux(credential, command.toString(), stopListener);
            values = output.split("\\r?\\n", -1);
        }

        // The transporter drops trailing empty values, so missing ones are filled in.
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = i < values.length && values[i] != null ? values[i].trim() : "";
        }
        return result;
    }

    @Override
    protected boolean isInvalidCredential(Exception exception) {
        return ExceptionUtils.indexOfType(exception, InvalidCredentialsException.class) >= 0
                || ExceptionUtils.indexOfType(exception, AuthenticationMethodFailed.class) >= 0;
    }

    @Override
    protected boolean isAccessDenied(Exception exception) {
        return ExceptionUtils.indexOfType(exception, SecurityException.class) >= 0;
    }

    /**
     * Runs the command through /bin/sh -c and gives its output.
     */
    private String runLinux(Identifiable credential, String command, @N StopListener stopListener) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(transporterHost(),
                toCredential(credential), new String[] {LINUX_SHELL_ARG1, command}, output, EXECUTE_TIMEOUT, stopListener);
        if (response.isFailed()) {
            throw new TransporterDiscoveryServiceException("Command " + command + " ended with " + response.getResult()
                    + " and exit code " + response.getExitCode());
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private TransporterHost transporterHost() throws ServiceConfigurationException {
        if (transporterHost == null) {
            throw new ServiceConfigurationException("The transporter script execution is used before init");
        }
        return transporterHost;
    }

    private Credential toCredential(@N Identifiable credential) {
        return credential == null ? machineCredential : (Credential) credential;
    }

    private static String quoteLinux(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
