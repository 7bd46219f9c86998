/*
 * Runs programs and moves files inside Proxmox guests through the guest-agent calls of
 * ProxmoxService. Each public method passes the VM and its host through gr.reattach. It then opens
 * a ProxmoxService for that VM in a try-with-resources block and addresses the guest by the host's
 * API host id and the VM id as a string. Command methods start a process with
 * vmAgentExecuteCommand and hand the returned pid to waitForCommandStatus, which polls until the
 * process exits, a time limit passes or the stop listener fires. File methods send base64 text to
 * vmAgentFileWrite or read text with vmAgentFileRead using a URL-encoded path.
 */
package com.company.product.hypervisors.proxmox.job.run.action.guest;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.logging.Alerter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a read-only transaction, and the code shown only reads fields of the
 * reattached VM and host.
 */
@Component("ProxmoxGuestOperationService")
public class GuestOperationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * mkdir and rmdir are built into cmd, so on Windows they are run through cmd.exe, whose /c
     * switch runs the remaining elements as one command and then exits.
     */
    private static final String WINDOWS_COMMAND_PROMPT = "cmd.exe";
    private static final String WINDOWS_COMMAND_PROMPT_ARG1 = "/c";
    private static final String WINDOWS_COMMAND_CREATE_FOLDER = "mkdir";
    private static final String WINDOWS_COMMAND_DELETE_FOLDER = "rmdir";
    /**
     * /s removes the folder with everything under it, and /q skips the confirmation prompt, which
     * no one could answer in an agent-started process.
     */
    private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG1 = "/s";
    private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG2 = "/q";

    /**
     * Linux programs use absolute paths, so the guest's PATH does not matter; -p also creates
     * missing parents and succeeds when the folder already exists.
     */
    private static final String LINUX_COMMAND_CREATE_FOLDER = "/bin/mkdir";
    private static final String LINUX_COMMAND_CREATE_FOLDER_ARG1 = "-p";
    private static final String LINUX_COMMAND_DELETE_FOLDER = "/bin/rm";
    /**
     * -rf deletes recursively, does not prompt and does not fail when the path is absent.
     */
    private static final String LINUX_COMMAND_DELETE_FOLDER_ARG1 = "-rf";

    /**
     * The command array built in startProgramInGuestInner has programPath as its sole element.
     * Returns the exit code, or null when no pid came back, the four-hour limit passed or the stop
     * listener fired first.
     */
    @Transactional(readOnly = true)
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential,
            String programPath, String arguments, @N StopListener stopListener) throws Exception {
        vm = gr.reattach(vm);
        // The cast throws ClassCastException if the reattached object is not a VirtualMachine.
        return startProgramInGuestInner((VirtualMachine) vm, programPath, arguments, stopListener);
    }

    /**
     * Each array element is passed on as one item: the first is the program and the rest are its
     * arguments, as in the arrays that deleteFolder and createFolder build. The result follows the
     * same null rules as the other overload.
     */
    @Transactional(readOnly = true)
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential,
            String[] commands, @N StopListener stopListener) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        // The host's API host id is used as the node id in every agent call for this VM.
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

        // A fresh service is opened for each operation and closed even when the wait throws, for
        // example on interrupt.
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(),
                    virtualMachine.getVmId().toString(), commands);
            return waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(),
                    pid, stopListener);
        }
    }

    /**
     * Returns an empty response, with no exit code and no output, when no pid came back or no
     * status was obtained.
     */
    @Transactional(readOnly = true)
    public GuestProgramExecutionResponse startProgramInGuestAndGetOutput(Identifiable vm, Identifiable credential,
            String[] commands, @N StopListener stopListener) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            String nodeId = proxmoxHost.getApiHostId();
            String vmId = virtualMachine.getVmId().toString();
            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(),
                    virtualMachine.getVmId().toString(), commands);

            final GuestProgramExecutionResponse response = new GuestProgramExecutionResponse();
            if (pid == null) {
                return response;
            }

            final ExecStatus finalStatus = waitForCommandStatus(service, nodeId, vmId,
                    pid, stopListener);
            if (finalStatus == null) {
                return response;
            }

            // After a timeout or a stop, the exit code stays unset, but the response still carries
            // whatever output the last polled status held.
            if (finalStatus.getExited() == 1) {
                response.setExitCode(finalStatus.getExitcode());
            }

            // Output is stdout followed by stderr. Example: out "done" and err "warn" give "done",
            // a line separator, then "warn". Out null and err "warn" give just "warn".
            final StringBuilder output = new StringBuilder();
            if (finalStatus.getOutData() != null) {
                output.append(finalStatus.getOutData());
            }

            // An empty stderr is skipped. An empty stdout leaves the builder empty, so no leading
            // separator is added.
            if (finalStatus.getErrEata() != null && !finalStatus.getErrEata().isEmpty()) {
                if (output.length() > 0) {
                    output.append(System.lineSeparator());
                }

                output.append(finalStatus.getErrEata());
            }

            response.setOutput(output.toString());

            return response;
        }
    }

    private Integer startProgramInGuestInner(VirtualMachine vm, String programPath, String arguments,
            @N StopListener stopListener) throws Exception {
        Integer exitCode = null;
        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            // programPath is sent unchanged as the only element, so the agent sees it as the whole
            // program name.
            String[] commands = new String[] {programPath};
            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(),
                    vm.getVmId().toString(), commands);
            exitCode = waitForCommandCompleted(service, proxmoxHost.getApiHostId(), vm.getVmId().toString(),
                    pid, stopListener);
        }

        return exitCode;
    }

    /**
     * The whole stream is read into memory as UTF-8 text, re-encoded to UTF-8 bytes and then
     * base64-encoded. Example: "hi" becomes "aGk=". The input stream is not closed here.
     */
    @Transactional(readOnly = true)
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream,
            String pathInGuest) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            String content = IOUtils.toString(stream, StandardCharsets.UTF_8);
            byte[] encodedItem = Base64.encodeBase64(content.getBytes(StandardCharsets.UTF_8));
            String encodeContent = new String(encodedItem, StandardCharsets.UTF_8);

            service.vmAgentFileWrite(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(),
                    pathInGuest, encodeContent);
        }
    }

    /**
     * Returns whatever vmAgentFileRead returns for the path.
     */
    @Transactional(readOnly = true)
    public String downloadFile(Identifiable vm, Identifiable credential,
            String pathInGuest) throws Exception {
        vm = gr.reattach(vm);
        return downloadFileInner((VirtualMachine) vm, pathInGuest);
    }

    private String downloadFileInner(VirtualMachine vm, String pathInGuest) throws Exception {
        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());

        String content = null;
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            // URLEncoder uses form encoding. For example, "C:\Temp\a b.txt" becomes
            // "C%3A%5CTemp%5Ca+b.txt".
            content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(),
                    URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
        }
        return content;
    }

    /**
     * Returns the number of bytes written, counted on the UTF-8 encoding of the text read, so "é"
     * counts as 2. Returns 0 when the read gave null.
     */
    @Transactional(readOnly = true)
    public int downloadFileToOutputStream(Identifiable vm, Identifiable credential,
            String pathInGuest, OutputStream stream) throws Exception {
        vm = gr.reattach(vm);
        return downloadFileToOutputStreamInner((VirtualMachine) vm, pathInGuest, stream);
    }

    private int downloadFileToOutputStreamInner(VirtualMachine vm, String pathInGuest,
            OutputStream outputStream) throws Exception {
        int fileLength = 0;
        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(),
                    URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
            if (content != null) {
                InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);
                // IOUtils.copy returns -1 once more than Integer.MAX_VALUE bytes were copied. The
                // caller's output stream is left open.
                fileLength = IOUtils.copy(stream, outputStream);
                stream.close();
            }
        }

        return fileLength;
    }

    /**
     * The exit code is discarded and no stop listener is given, so the call returns only when
     * rmdir or rm exits or after about four hours of polling.
     */
    @Transactional(readOnly = true)
    public void deleteFolder(Identifiable vm, Identifiable credential,
            String pathInGuest) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            String[] commands;
            // The platform flag alone picks the command line; the path is appended as the last
            // element without quoting.
            if (virtualMachine.isWindowsPlatform()) {
                commands = new String[] {WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1,
                        WINDOWS_COMMAND_DELETE_FOLDER, WINDOWS_COMMAND_DELETE_FOLDER_ARG1,
                        WINDOWS_COMMAND_DELETE_FOLDER_ARG2, pathInGuest };
            } else {
                commands = new String[] {LINUX_COMMAND_DELETE_FOLDER,
                        LINUX_COMMAND_DELETE_FOLDER_ARG1, pathInGuest };
            }

            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(),
                    commands);
            // A failed delete does not raise an exception here; only errors from the service calls
            // propagate.
            waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(),
                    pid, null);
        }
    }

    /**
     * As with deleteFolder, the exit code is ignored and the wait ends only on exit or at the time
     * limit.
     */
    @Transactional(readOnly = true)
    public void createFolder(Identifiable vm, Identifiable credential,
            String pathInGuest) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
        
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            String[] commands;
            if (virtualMachine.isWindowsPlatform()) {
                commands = new String[] {WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1,
                        WINDOWS_COMMAND_CREATE_FOLDER, pathInGuest };
            } else {
                commands = new String[] {LINUX_COMMAND_CREATE_FOLDER, LINUX_COMMAND_CREATE_FOLDER_ARG1,
                        pathInGuest };
            }

            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(),
                    commands);
            waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(),
                    pid, null);
        }
    }

    /**
     * Like the other downloadFile overload, but copies the text to the caller's stream and reports
     * no byte count. A null read writes nothing.
     */
    @Transactional(readOnly = true)
    public void downloadFile(Identifiable vm, Identifiable credential,
            String pathInGuest, OutputStream stream) throws Exception {
        vm = gr.reattach(vm);
        downloadFileInner((VirtualMachine) vm, pathInGuest, stream);
    }

    private void downloadFileInner(VirtualMachine vm, String pathInGuest,
            OutputStream outputStream) throws Exception {

        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(),
                    URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
            if (content != null) {
                InputStream stream = IOUtils.toInputStream(content,
                        StandardCharsets.UTF_8);

                // The copied bytes are the UTF-8 encoding of the returned text; the caller's
                // stream is not closed.
                IOUtils.copy(stream, outputStream);
                stream.close();
            }
        }
    }

    /**
     * Reduces the final status to an exit code. It is null when the pid was null, or when the last
     * status does not report exited == 1 (timeout or stop).
     */
    private Integer waitForCommandCompleted(ProxmoxService service, String nodeId, String vmId,
            String pid, StopListener stopListener) throws Exception {
        final ExecStatus finalStatus = waitForCommandStatus(service, nodeId, vmId, pid, stopListener);

        return (finalStatus != null) && (finalStatus.getExited() == 1) ?
                Integer.valueOf(finalStatus.getExitcode()) : null;
    }

    /**
     * Returns null for a null pid. Otherwise returns the last polled status, which may still show
     * the process running.
     */
    private ExecStatus waitForCommandStatus(ProxmoxService service, String nodeId, String vmId,
            String pid, StopListener stopListener) throws Exception {
        if (pid == null) {
            return null;
        }

        // Poll every 5 seconds until the command exits, 4 hours pass or the job is stopped
        ExecStatus execStatus = null;
        int timeSpent = 0;
        do {
            // Each loop sleeps before it polls, so even an instant command takes at least 5
            // seconds. An interrupt during the sleep throws InterruptedException out to the
            // caller.
            Thread.sleep(5000);
            // The limit is 14,400,000 ms. After 2,880 polls timeSpent equals that limit, and the
            // <= test still allows one more poll, so there are at most 2,881 polls.
            timeSpent += 5000;
            // The stop listener is checked only after a poll, so at least one poll happens even if
            // the job was already stopped.
            execStatus = service.vmAgentCheckExecutionStatus(nodeId, vmId, pid);
            if (execStatus.getExited() == 1) {
                break;
            }
        } while ((timeSpent <= 4 * 60 * 60 * 1000) && ((stopListener == null) || !stopListener.isStopped()));

        return execStatus;
    }
}
