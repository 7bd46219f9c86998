package com.company.product.hypervisors.vmware.job.run.action.guest;

import com.company.product.emulation.plugin.vmware.vsphere.EmulatedGuestFileTransport;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.AbstractScriptExecution;
import com.company.product.utils.net.HttpUtils;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestPermissionDenied;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.InvalidGuestLogin;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs programs and moves files inside a VMware guest through the vSphere guest operations API
 * (the guest process and file managers), which reach the guest through VMware Tools and log in
 * with the given guest credential. File content goes over HTTPS to the URLs that the file manager
 * hands out; on an emulated host those URLs are answered by the emulation's guest file store.
 */
@Component("VmwareScriptExecution")
public class VmwareScriptExecution extends AbstractScriptExecution {

    private static final String TOOLS_RUNNING = "guestToolsRunning";
    private static final String EMULATED_URL_SCHEME = "emuguest";

    private static final String WINDOWS_COMMAND_PROMPT = "C:\\Windows\\System32\\cmd.exe";
    private static final String WINDOWS_COMMAND_PROMPT_ARG1 = "/c ";
    private static final String LINUX_SHELL = "/bin/sh";
    private static final String LINUX_SHELL_ARG1 = "-c ";

    private static final String WINDOWS_TEMP_PATH_VARIABLE = "TEMP";
    private static final String LINUX_TEMP_PATH_VARIABLE = "TMPDIR";
    private static final String LINUX_DEFAULT_TEMP_PATH = "/tmp";

    /**
     * Time between two reads of the state of a started program.
     */
    private static final long POLL_INTERVAL_MS = 2000;
    /**
     * Longest wait for a started program, 24 hours.
     */
    private static final long PROGRAM_TIMEOUT_MS = 24L * 60 * 60 * 1000;

    @Autowired
    private GenericResolver gr;

    /**
     * Checks that the host offers guest operations and that VMware Tools run in the guest.
     */
    @Override
    public void init(VirtualMachine vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        VmwareVmInfo vmInfo = toVmInfo(vm);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
            guestOperationsManager(si);
            com.vmware.vim25.mo.VirtualMachine guestVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
            VirtualMachineSummary summary = guestVm.getSummary();
            VirtualMachineGuestSummary guest = summary == null ? null : summary.getGuest();
            if (guest == null || !TOOLS_RUNNING.equals(guest.getToolsRunningStatus())) {
                throw new ServiceConfigurationException("VMware Tools are not running in " + vm.getName());
            }
        }
    }

    @Override
    public void createFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        VmwareVmInfo vmInfo = toVmInfo(vm);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
            GuestFileManager fileManager = fileManager(si);
            fileManager.makeDirectoryInGuest(VmwareUtils.createVm(vmInfo.getMorId(), si), toAuthentication(credential),
                    path, true);
        }
    }

    @Override
    public void deleteFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        VmwareVmInfo vmInfo = toVmInfo(vm);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
            GuestFileManager fileManager = fileManager(si);
            fileManager.deleteDirectoryInGuest(VmwareUtils.createVm(vmInfo.getMorId(), si), toAuthentication(credential),
                    path, true);
        }
    }

    /**
     * The whole stream is read first, since the transfer has to announce the file size. An existing
     * file is overwritten.
     */
    @Override
    public void uploadFile(VirtualMachine vm, Identifiable credential, InputStream stream, String path) throws Exception {
        byte[] content = stream.readAllBytes();
        VmwareVmInfo vmInfo = toVmInfo(vm);
        String url;
        try (ServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
            GuestFileManager fileManager = fileManager(si);
            url = fileManager.initiateFileTransferToGuest(VmwareUtils.createVm(vmInfo.getMorId(), si),
                    toAuthentication(credential), path, new GuestFileAttributes(), content.length, true);
        }

        if (isEmulated(url)) {
            EmulatedGuestFileTransport.record(path, new ByteArrayInputStream(content));
            return;
        }
        HttpURLConnection connection = open(url, vmInfo.getHostInfo().getHost());
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setFixedLengthStreamingMode(content.length);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
            assertOk(connection, "Upload of " + path + " to " + vm.getName());
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String downloadFile(VirtualMachine vm, Identifiable credential, String path) throws Exception {
        VmwareVmInfo vmInfo = toVmInfo(vm);
        FileTransferInformation transfer;
        try (ServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
            GuestFileManager fileManager = fileManager(si);
            transfer = fileManager.initiateFileTransferFromGuest(VmwareUtils.createVm(vmInfo.getMorId(), si),
                    toAuthentication(credential), path);
        }

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (isEmulated(transfer.getUrl())) {
            EmulatedGuestFileTransport.serve(path, content);
            return content.toString(StandardCharsets.UTF_8);
        }
        HttpURLConnection connection = open(transfer.getUrl(), vmInfo.getHostInfo().getHost());
        try {
            connection.setRequestMethod("GET");
            assertOk(connection, "Download of " + path + " from " + vm.getName());
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(content);
            }
        } finally {
            connection.disconnect();
        }
        return content.toString(StandardCharsets.UTF_8);
    }

    /**
     * The path and the arguments form one command line, run by cmd.exe /c on Windows and by
     * /bin/sh -c elsewhere, so that shell built-ins such as rmdir work too. Waits until the program
     * ends; null when the job is stopped or the wait times out first.
     */
    @Override
    public Integer startProgramInGuest(VirtualMachine vm, Identifiable credential, String path, String arguments,
            @N StopListener stopListener) throws Exception {
        String commandLine = StringUtils.isBlank(arguments) ? path : path + " " + arguments;
        GuestProgramSpec spec = new GuestProgramSpec();
        if (vm.isWindowsPlatform()) {
            spec.setProgramPath(WINDOWS_COMMAND_PROMPT);
            spec.setArguments(WINDOWS_COMMAND_PROMPT_ARG1 + commandLine);
        } else {
            spec.setProgramPath(LINUX_SHELL);
            spec.setArguments(LINUX_SHELL_ARG1 + "'" + commandLine.replace("'", "'\\''") + "'");
        }

        VmwareVmInfo vmInfo = toVmInfo(vm);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
            GuestProcessManager processManager = processManager(si);
            com.vmware.vim25.mo.VirtualMachine guestVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
            NamePasswordAuthentication auth = toAuthentication(credential);

            long pid = processManager.startProgramInGuest(guestVm, auth, spec);
            alerter.debug("Started {} {} in {} as pid {}", spec.getProgramPath(), spec.getArguments(), vm.getName(), pid);

            long deadline = System.currentTimeMillis() + PROGRAM_TIMEOUT_MS;
            while (true) {
                for (GuestProcessInfo process : processManager.listProcessesInGuest(guestVm, auth, new long[] {pid})) {
                    if (process.getPid() == pid && process.getExitCode() != null) {
                        return process.getExitCode();
                    }
                }
                if ((stopListener != null && stopListener.isStopped()) || System.currentTimeMillis() >= deadline) {
                    alerter.warn("Stopped waiting for pid {} in {}", pid, vm.getName());
                    return null;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        }
    }

    /**
     * The TEMP variable on Windows; TMPDIR, or /tmp when it is not set, elsewhere. Null when a
     * Windows guest does not tell its TEMP.
     */
    @Override
    public String getTempPathInGuest(VirtualMachine vm, Identifiable credential, @N StopListener stopListener)
            throws Exception {
        boolean windows = vm.isWindowsPlatform();
        String name = windows ? WINDOWS_TEMP_PATH_VARIABLE : LINUX_TEMP_PATH_VARIABLE;
        String value = readEnvironmentVariableInGuest(vm, credential, new String[] {name}, stopListener)[0];
        if (StringUtils.isBlank(value)) {
            return windows ? null : LINUX_DEFAULT_TEMP_PATH;
        }
        return value;
    }

    /**
     * A variable that is not set gives an empty value.
     */
    @Override
    public String[] readEnvironmentVariableInGuest(VirtualMachine vm, Identifiable credential, String[] names,
            @N StopListener stopListener) throws Exception {
        String[] variables;
        VmwareVmInfo vmInfo = toVmInfo(vm);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
            variables = processManager(si).readEnvironmentVariableInGuest(VmwareUtils.createVm(vmInfo.getMorId(), si),
                    toAuthentication(credential), names);
        }

        // The guest answers "name=value" strings, in its own order; Windows names ignore case.
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = "";
            for (String variable : variables) {
                int separator = variable.indexOf('=');
                if (separator > 0 && variable.substring(0, separator).equalsIgnoreCase(names[i])) {
                    values[i] = variable.substring(separator + 1);
                    break;
                }
            }
        }
        return values;
    }

    @Override
    protected boolean isInvalidCredential(Exception exception) {
        return ExceptionUtils.indexOfType(exception, InvalidGuestLogin.class) >= 0;
    }

    @Override
    protected boolean isAccessDenied(Exception exception) {
        return ExceptionUtils.indexOfType(exception, GuestPermissionDenied.class) >= 0;
    }

    private VmwareVmInfo toVmInfo(VirtualMachine vm) throws Exception {
        if (!(vm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)) {
            throw new ServiceConfigurationException("Not a VMware VM: " + (vm == null ? null : vm.getName()));
        }
        return VmwareUtils.toVmInfo(gr, (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) vm);
    }

    private static GuestOperationsManager guestOperationsManager(ServiceInstance si) throws ServiceConfigurationException {
        GuestOperationsManager manager = si.getGuestOperationsManager();
        if (manager == null) {
            throw new ServiceConfigurationException("The VMware host offers no guest operations");
        }
        return manager;
    }

    private static GuestProcessManager processManager(ServiceInstance si) throws ServiceConfigurationException {
        GuestProcessManager manager = guestOperationsManager(si).getProcessManager();
        if (manager == null) {
            throw new ServiceConfigurationException("The VMware host offers no guest process manager");
        }
        return manager;
    }

    private static GuestFileManager fileManager(ServiceInstance si) throws ServiceConfigurationException {
        GuestFileManager manager = guestOperationsManager(si).getFileManager();
        if (manager == null) {
            throw new ServiceConfigurationException("The VMware host offers no guest file manager");
        }
        return manager;
    }

    /**
     * The guest login of the credential; guest operations take a user name and password only.
     */
    private static NamePasswordAuthentication toAuthentication(@N Identifiable credential)
            throws ServiceConfigurationException {
        if (!(credential instanceof Credential guestCredential)) {
            throw new ServiceConfigurationException("VMware guest operations need a guest credential");
        }
        if (guestCredential.isPrivateKey()) {
            throw new ServiceConfigurationException("VMware guest operations do not support private keys");
        }
        NamePasswordAuthentication auth = new NamePasswordAuthentication();
        auth.setUsername(guestCredential.getUsername());
        auth.setPassword(guestCredential.getPassword());
        auth.setInteractiveSession(false);
        return auth;
    }

    private static boolean isEmulated(String url) {
        return url != null && url.startsWith(EMULATED_URL_SCHEME + "://");
    }

    /**
     * Opens the transfer URL; a "*" host in it stands for the vSphere host of the session. The
     * host's certificate is not checked, as for the vSphere session itself.
     */
    private static HttpURLConnection open(String url, String host) throws IOException, GeneralSecurityException {
        String resolved = url.replace("://*", "://" + host);
        HttpURLConnection connection = (HttpURLConnection) URI.create(resolved).toURL().openConnection();
        if (connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(HttpUtils.trustAllSslContext().getSocketFactory());
            https.setHostnameVerifier((name, session) -> true);
        }
        return connection;
    }

    private static void assertOk(HttpURLConnection connection, String what) throws IOException {
        int code = connection.getResponseCode();
        if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new IOException(what + " failed: HTTP " + code + " " + connection.getResponseMessage());
        }
    }
}
