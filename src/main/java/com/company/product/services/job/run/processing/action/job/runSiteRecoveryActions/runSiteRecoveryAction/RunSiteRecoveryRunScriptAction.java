/*
 * Runs the script of a site-recovery action on the target that the action names, and turns the
 * outcome into a succeeded, stopped or failed response. run first resolves the credential and the
 * list of target addresses, then hands off to runScript. runScript picks an execution path by
 * target type: a local run, SSH, the Windows agent, or guest execution through the VMware or
 * Proxmox script service. For the remote paths, exit code 0 is success. Other codes, missing codes
 * and caught exceptions become an AlarmSr19 event, and most of these go through
 * handleScriptFailureOrStop, which reports a stop in place of the failure when the request has
 * been stopped.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr19;
import com.company.product.services.job.run.processing.service.script.LocalExecutableRunService;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoveryRunScriptAction extends AbstractRunSiteRecoveryAction {


    @Autowired
    private LocalExecutableRunService localExecutableRunService;

    /**
     * Guest-execution service for VMware targets, selected by qualifier among several
     * ScriptExecution beans.
     */
    @Autowired
    @Qualifier("VmwareScriptExecution")
    private ScriptExecution vmwareScriptExecution;

    /**
     * Guest-execution service for Proxmox targets; like the VMware one, it is given an empty
     * argument string.
     */
    @Autowired
    @Qualifier("ProxmoxScriptExecution")
    private ScriptExecution proxmoxScriptExecution;

    /**
     * Agent service that runScript uses for Windows targets: install, run a command, then clean
     * up.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Only this exit code counts as success; the SSH and agent helpers return -1 when they get no
     * code, so that case is treated as a failure.
     */
    private static final int SUCCESS_EXIT_VALUE = 0;

    /**
     * Resolves the credential and the target addresses, then hands off to runScript. An unknown
     * VM, an empty address list or a failure while reading addresses ends the action early through
     * handleScriptFailureOrStop.
     */
    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryRunScriptActionDetails actionDetails = request.getSiteRecoveryActionWithDetails().getSiteRecoveryRunScriptActionDetails();

        //Stops the script in the beginning
        if (isStopped(request)) {
            return handleStoppedAction(request);
        }
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        final Job job = gr.reattach(action.getJob());
        final Credential credential;
        // A stored credential id takes priority; without one, a credential is built from the
        // username and password kept on the action details.
        if (actionDetails.getCredentialVid() != null) {
            credential = InventoryUtils.get(gr, actionDetails.getCredentialVid());
        } else {
            // The built credential is always of PASSWORD type, so sshExecuteScript will use
            // username and password rather than a private key for it.
            credential = new Credential().setUsername(actionDetails.getUsername()).setPassword(actionDetails.getPassword()).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD);
        }
        List<String> ipAddresses = null;
        VirtualMachine vm = null;
        // With a target VM, its addresses are discovered at run time; otherwise the single stored
        // host name or IP is used.
        if (actionDetails.getTargetVid() != null) {
            vm = InventoryUtils.get(gr, actionDetails.getTargetVid());
            if (vm == null) {
                final AlarmSr19 event = new AlarmSr19(job, action, Lang.get("services.jobrunner.job.action.site.recovery.action.failed.vm.not.exist.in.database", actionDetails.getTargetVid()));
                return handleScriptFailureOrStop(request, event);
            }
            try {
                // Any exception here, including one from the discovery refresh inside
                // getIpAddresses, is logged and its description becomes the failure reason.
                ipAddresses = getIpAddresses(vm, createStopListener(request));
                // A null or empty list leaves no address to connect to, so the action fails with a
                // message naming the VM.
                if (ipAddresses == null || ipAddresses.isEmpty()) {
                    final AlarmSr19 event = new AlarmSr19(job, action, getNoIpAddressErrorMessage(vm));
                    return handleScriptFailureOrStop(request, event);
                }
            } catch (Exception e) {
                alerter.error(e);
                final AlarmSr19 event = new AlarmSr19(job, action, Utils.getDescription(e));
                return handleScriptFailureOrStop(request, event);
            }
        } else {
            // In this branch vm stays null and the list holds exactly one entry, the stored target
            // IP or host name.
            ipAddresses = new ArrayList<>();
            ipAddresses.add(actionDetails.getTargetIpHostname());
        }
        return runScript(request, actionDetails, credential, ipAddresses, vm);
    }

    /**
     * Dispatches on the target type. Local, VMware and Proxmox targets ignore the address list,
     * while SSH, Windows agent, Hyper-V and EC2 targets use it.
     */
    private RunSiteRecoveryActionResponse runScript(final RunSiteRecoveryActionRequest request, SiteRecoveryRunScriptActionDetails actionDetails,
                                                    Credential credential, List<String> ipAddresses, VirtualMachine vm) throws Exception {
        // A missing port falls back to 22, the standard SSH port.
        final int sshPort = actionDetails.getSshPort() != null ? actionDetails.getSshPort() : 22;

        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = gr.reattach(action.getJob());

        // A target type with no case here falls through the switch to the
        // FeatureNotSupportedException below.
        switch (actionDetails.getTargetType()) {
            case THIS_SERVER:
                return runScriptInLocalServer(request, job, actionDetails.getScriptPath());
            case REMOTE_LINUX_SERVER:
                try {
                    // Reports one third of CommonConstants.PROGRESS_10000, rounded down by integer
                    // division, before the remote run starts.
                    reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
                    int exitCode = sshExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), sshPort, createStopListener(request));

                    if (SUCCESS_EXIT_VALUE == exitCode)
                        return handleSucceededAction(request);
                    else {
                        AlarmSr19 event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleScriptFailureOrStop(request, event);
                    }
                } catch (Exception e) {
                    alerter.error(e);
                    AlarmSr19 event = new AlarmSr19(job, action, Lang.get("common.reason.logs"));
                    return handleScriptFailureOrStop(request, event);
                }
            case REMOTE_WINDOWS_SERVER:
                try {
                    reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
                    int exitCode = windowsAgentExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), createStopListener(request));

                    if (SUCCESS_EXIT_VALUE == exitCode) {
                        return handleSucceededAction(request);
                    } else {
                        AlarmSr19 event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleScriptFailureOrStop(request, event);
                    }
                } catch (AgentServiceException e) {
                    alerter.error(e);
                    AlarmSr19 event = new AlarmSr19(job, action, Lang.get("common.reason.logs"));
                    return handleScriptFailureOrStop(request, event);
                }
            case VMWARE_VM:
                return runScriptInVmwareVm(request, job, vm, actionDetails.getScriptPath(), credential);
            case PROXMOX_VM:
                return runScriptInProxmoxVm(request, job, vm, actionDetails.getScriptPath(), credential);
            // Hyper-V VMs and EC2 instances share one path that picks the Windows agent or SSH
            // from the VM's platform.
            case HYPERV_VM:
            case EC2_INSTANCE:
                return runScriptInHypervAwsVm(request, job, vm, ipAddresses, actionDetails.getScriptPath(), credential, sshPort, createStopListener(request));
        }
        throw new FeatureNotSupportedException("Not support target type" + actionDetails.getTargetType());
    }

    /**
     * Runs the script on this server. Success is the boolean from the local run service rather
     * than an exit code, so a false result gets the generic not-successful reason.
     */
    private RunSiteRecoveryActionResponse runScriptInLocalServer(RunSiteRecoveryActionRequest request, Job job, String path) throws Exception {
        // Fixed progress value reported before the local run, unlike the one-third value used by
        // the remote paths.
        reportProgress(request, 1200);
        boolean result = localExecutableRunService.runLocalScript(path, createStopListener(request));
        if (result)
            return handleSucceededAction(request);
        else {
            AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.not.successful"));
            return handleScriptFailureOrStop(request, event);
        }
    }


    /**
     * Runs the script inside a VMware guest. A null exit code gives the see-the-logs reason, a
     * non-zero code gives the exit-code message, and an exception contributes its message when it
     * has one.
     */
    private RunSiteRecoveryActionResponse runScriptInVmwareVm(RunSiteRecoveryActionRequest request, Job job, VirtualMachine vm, String path, Credential credential) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
            Integer exitCode = vmwareScriptExecution.startProgramInGuest(vm, credential, path, "", createStopListener(request));

            if (null == exitCode || SUCCESS_EXIT_VALUE != exitCode) {
                String reason = null == exitCode ? Lang.get("common.reason.logs") : getFailedExitCodeErrorMessage(exitCode);
                AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), reason);
                return handleScriptFailureOrStop(request, event);
            }
            return handleSucceededAction(request);
        } catch (Exception e) {
            alerter.error(e);
            AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), e.getMessage() != null ? e.getMessage() : Lang.get("common.reason.logs"));
            return handleScriptFailureOrStop(request, event);
        }

    }

    /**
     * Runs the script inside a Proxmox guest. It passes the request's own stop listener and sends
     * every failure straight to handleFailedAction, so no stop check happens on this path.
     */
    private RunSiteRecoveryActionResponse runScriptInProxmoxVm(RunSiteRecoveryActionRequest request, Job job, VirtualMachine vm, String path, Credential credential) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
            Integer exitCode = proxmoxScriptExecution.startProgramInGuest(vm, credential, path, "", request.getStopListener());

            // Checking for null first keeps the comparison with SUCCESS_EXIT_VALUE from unboxing a
            // null Integer.
            if (null != exitCode && SUCCESS_EXIT_VALUE == exitCode) {
                return handleSucceededAction(request);
            }

            if (null == exitCode) {
                AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.not.successful"));
                return handleFailedAction(request, event);
            } else {
                AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), getFailedExitCodeErrorMessage(exitCode));
                return handleFailedAction(request, event);
            }

        } catch (Exception e) {
            alerter.error(e);
            AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Utils.getDescription(e));
            return handleFailedAction(request, event);
        }
    }

    /**
     * Chooses the Windows agent when the VM reports a Windows platform and SSH otherwise, then
     * maps the exit code as the other remote paths do. It reads vm.isWindowsPlatform(), so it
     * relies on a non-null vm.
     */
    private RunSiteRecoveryActionResponse runScriptInHypervAwsVm(RunSiteRecoveryActionRequest request, Job job, VirtualMachine vm, List<String> ipAddresses, String path, Credential credential, int sshPort, StopListener stopListener) throws SiteRecoveryActionExecutionServiceException {
        int exitCode;
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
            if (vm.isWindowsPlatform()) {
                exitCode = windowsAgentExecuteScript(credential, ipAddresses, path, stopListener);
            } else {
                exitCode = sshExecuteScript(credential, ipAddresses, path, sshPort, stopListener);
            }

            if (SUCCESS_EXIT_VALUE == exitCode)
                return handleSucceededAction(request);
            else {
                AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), getFailedExitCodeErrorMessage(exitCode));
                return handleScriptFailureOrStop(request, event);
            }
        } catch (Exception e) {
            // Catching Exception here also covers AgentServiceException and SSH errors, so every
            // error on this path is reported with its description.
            alerter.error(e);
            final AlarmSr19 event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Utils.getDescription(e));
            return handleScriptFailureOrStop(request, event);
        }
    }

    /**
     * Tries each address in list order and returns the exit code of the first command that runs.
     * Only TimeoutException is caught, logged and followed by the next address; other exceptions
     * propagate. For example, with [a, b], if a times out and b's script exits with 3, the result
     * is 3.
     */
    private Integer sshExecuteScript(Credential credential, List<String> ipAddresses, String path, int sshPort, StopListener stopListener) throws InterruptedException, InvalidCredentialsException, SshCommunicationServiceException, IOException, AuthenticationMethodFailed {
        final EntranceCredentials entranceCredentials;
        // A PRIVATE_KEY credential carries the key together with the username and password; every
        // other type falls back to username and password.
        if (CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credential.getType())) {
            entranceCredentials = new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername(), credential.getPassword());
        } else {
            entranceCredentials = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
        }
        // One service instance is shared by all address attempts, while each attempt opens its own
        // connection.
        RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger(), null);
        for (String ipAddress : ipAddresses) {
            // The target OS is fixed to UBUNTU for every address, whatever the actual remote
            // system is.
            SshConnectionInfo sshConnectionInfo = new SshConnectionInfo(ipAddress, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, entranceCredentials);

            // The finally block closes each connection after its attempt, whether it returns or
            // times out.
            Connection connection = null;
            try {
                connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo, stopListener));
                final ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
                ssh.configureBuilder(sshConnectionInfo, builder);
                final ExecuteRequest executeRequest = builder.reset()
                        .setStopListener(stopListener)
                        .build(path);
                final ExecuteResponse executeResponse = ssh.execCmd(executeRequest);
                Integer exitCode = executeResponse.getExitCode();
                // A response without an exit code is mapped to -1 so callers treat it as a
                // failure.
                return exitCode != null ? exitCode : -1;
            } catch (TimeoutException e) {
                alerter.error(e);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        // Reached only when the list is empty or every address timed out.
        return -1;
    }

    /**
     * Sends all addresses in one agent credential, installs the agent, runs the script path as a
     * command and returns its exit code, or -1 when none is given. Exceptions from install or
     * runCommand propagate to the caller.
     */
    private Integer windowsAgentExecuteScript(Credential credential, List<String> ipAddresses, String path, StopListener stopListener) throws AgentServiceException {
        com.company.product.api.plugin.misc.Credential winCredentials = null;
        HostInfo hostInfo = null;
        //same credentials apply to an array of ip entries
        winCredentials = new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), credential.getPassword());
        try {
            hostInfo = windowsAgentService.install(winCredentials, null, stopListener);
            ExecuteCommandResponse response = windowsAgentService.runCommand(hostInfo, path, stopListener);
            final Integer exitCode = response.getExitCode();
            return exitCode != null ? exitCode : -1;
        } finally {
            // Cleanup runs whether the command returned or threw, but only when install produced
            // host info to clean up.
            if (hostInfo != null) {
                windowsAgentService.cleanup(hostInfo);
            }
        }
    }

    /**
     * Asks the hypervisor discovery service to refresh the VM, then reads its address list inside
     * a closure passed to readAndReturn. Any exception from either step propagates to run, which
     * turns it into a failure.
     */
    private List<String> getIpAddresses(VirtualMachine vm, StopListener stopListener) throws Exception {
        hypervisorDiscoveryService.refresh(vm, stopListener);

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVM = gr.reattach(vm);
                gr.initialize(localVM.getIpAddresses());
                // The generic return type needs an unchecked cast; the caller receives the list as
                // List<String>.
                return (T) localVM.getIpAddresses();
            }
        });
    }

    /**
     * A stop takes priority: if the request has been stopped, the failure event is dropped and the
     * action is reported as stopped, not failed.
     */
    private RunSiteRecoveryActionResponse handleScriptFailureOrStop(RunSiteRecoveryActionRequest request, AbstractJobEvent failEvent) throws SiteRecoveryActionExecutionServiceException {
        if (isStopped(request)) {
            return handleStoppedAction(request);
        } else {
            return handleFailedAction(request, failEvent);
        }
    }

    /**
     * Builds a localized failure reason that includes the script's exit code.
     */
    private String getFailedExitCodeErrorMessage(Integer exitCode) {
        return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.exit.code", exitCode);
    }

    /**
     * Builds a localized failure reason that names the VM whose address list was null or empty.
     */
    private String getNoIpAddressErrorMessage(VirtualMachine vm) {
        return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.empty.ipaddress", vm.getName());

    }
}
