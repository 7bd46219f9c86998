/*
 * Prepares and opens agent sessions used to scan backup savepoints. createAgentRequest resolves
 * the backup object, its savepoint and OS, then buildCreateAgentRequest takes one of two paths:
 * the default scan server, which is the transporter host behind the backup's repository, or a
 * configured ScanServer with its own host, port and credentials. Either path returns null instead
 * of a request when the chosen host equals connectedIpAddress. createAgentSession runs a request
 * through AgentSessionOpenOperation and then logs the agent folder found in the session context
 * held in ephemeral data.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionOpenOperation;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("CreateScanServerAgentOperation")
public class CreateScanServerAgentOperation extends AbstractScanServerOperation {
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private AgentSessionOpenOperation agentSessionOpenOperation;
    @Autowired
    private SavepointService savepointService;


    /**
     * Creates agent session and logs the agent folder it uses.
     */
    public CreateAgentResponse createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryServiceException {
        CreateAgentResponse response = agentSessionOpenOperation.run(request);
        // The request is run before logging, and logAgentFolder swallows its own errors, so the
        // opened response is returned even if logging fails.
        logAgentFolder(response);
        return response;
    }

    /**
     * Looks up the AgentSessionContext stored under the ITEM_RECOVERY_SERVICE key by session UUID;
     * a null response, UUID, context or host info skips logging. A known agent folder is logged at
     * info level, a Linux host without one gets a warning naming the transporter vid, and any
     * other host logs nothing.
     */
    void logAgentFolder(CreateAgentResponse response) {
        try {
            AgentSessionContext context = response == null || (response.getSessionUuid() == null) ? null :
                    (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", response.getSessionUuid());
            HostInfo hostInfo = context == null ? null : context.getHostInfo();
            if ((hostInfo != null) && (hostInfo.getAgentFolder() != null)) {
                alerter.l7info("services.scanserver.agent.folder", new Object[]{response.getSessionUuid(), hostInfo.getAgentFolder()});
            } else if ((hostInfo != null) && HostInfo.OS_TYPE.LINUX.equals(hostInfo.getOsType())) {
                alerter.l7warn("services.scanserver.agent.folder.unknown", new Object[]{response.getSessionUuid(), context.getTransporterVid()});
            }
        } catch (Throwable t) {
            // Any failure is reported through the alerter and not rethrown, so logging can never
            // break createAgentSession.
            alerter.error(t);
        }

    }

    public CreateAgentRequest createAgentRequest(String sourceVid, String savepointVid, Long scanServerId, String connectedIpAddress) throws ScanServerServiceException {
        // Every Throwable from the lookups or from building the request, including a failed cast,
        // is wrapped in ScanServerServiceException, so callers see one checked type.
        try {
            BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
            Long savepointId = savepointService.getSavepoint(backupObject, savepointVid).getId();
            String backupObjectOS = getBackupObjectOs(savepointId);
            return buildCreateAgentRequest(
                    backupObject,
                    savepointVid,
                    backupObjectOS,
                    scanServerId,
                    connectedIpAddress
            );
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * Returns null rather than a request when the chosen host string equals connectedIpAddress.
     */
    CreateAgentRequest buildCreateAgentRequest(
            BackupObject backupObject,
            String savepointVid,
            String backupObjectOS,
            Long scanServerId,
            String connectedIpAddress
    ) throws Exception {
        if (isDefaultScanServer(scanServerId)) {
            return buildCreateAgentRequestForDefaultScanServer(backupObject, savepointVid, backupObjectOS, connectedIpAddress);
        }

        // Stays null unless the scan server references a stored credential; buildCredentialDto
        // receives it together with the scan server's own username and password.
        Credential credentials = null;
        ScanServer scanServer = getScanServer(scanServerId);
        String username = scanServer.getUsername();
        String password = scanServer.getPassword();
        String host = scanServer.getHost();
        // May be null; because this path passes no transporter host, getTransporterVid then yields
        // a null transporter vid.
        TransporterHost physicalTransporterHost = physicalTransporterHostService.getPhysicalTransporterByHost(host);
        Long credentialId = scanServer.getCredentialId();

        if (credentialId != null) {
            credentials = getCredential(credentialId);
        }

        return host.equals(connectedIpAddress) ?
                null :
                new CreateAgentRequest()
                        .setTransporterVid(getTransporterVid(null, physicalTransporterHost))
                        .setCredential(buildCredentialDto(credentials, username, password))
                        .setIpAddress(host)
                        .setPort(scanServer.getSshPort() != null ? scanServer.getSshPort() : 22)
                        .setUserSessionId(null)
                        .setIsSourceWindows(backupObjectOS != null && backupObjectOS.equalsIgnoreCase(CommonConstants.PLATFORM.WINDOWS.toString()))
                        .setRunCleanupOnFailures(true)
                        .setCheckPrerequisites(true)
                        .setTryInstallAgentLinux(true)
                        .setScanning(true);
    }

    /**
     * Targets the transporter host that serves the backup's repository. Only an AWS transporter
     * whose deployment info has key material gets a private-key credential built from it; in every
     * other case buildCredentialDto(null, null, null) supplies the credential. Prerequisite checks
     * are turned off on this path.
     */
    private CreateAgentRequest buildCreateAgentRequestForDefaultScanServer(
            BackupObject backupObject,
            String savepointVid,
            String backupObjectOS,
            String connectedIpAddress
    ) throws Exception {
        TransporterHost transporterHost = getTransporterHostByBackupObject(backupObject, savepointVid);
        TransporterHost physicalTransporterHost = physicalTransporterHostService.getPhysicalTransporterByHost(transporterHost.getHost());
        CredentialDto credentialDto = null;

        if (TransporterHost.TYPE.AWS.equals(transporterHost.getType())) {
            AwsDeploymentInfo awsDeploymentInfo = transporterHost.getAwsDeploymentInfo();
            if (awsDeploymentInfo.getKeyMaterial() != null) {
                credentialDto = new CredentialDto()
                        .setType(ApiConstants.CREDENTIAL_TYPE.PRIVATE_KEY)
                        .setUsername(awsDeploymentInfo.getUserName())
                        .setPrivateKey(awsDeploymentInfo.getKeyMaterial())
                        .setPassword(null);
            }
        }

        String host = transporterHost.getHost();
        int port = getSShPort(transporterHost);

        return host.equals(connectedIpAddress) ?
                null :
                new CreateAgentRequest()
                        .setTransporterVid(getTransporterVid(transporterHost, physicalTransporterHost))
                        .setCredential(credentialDto != null ? credentialDto : buildCredentialDto(null, null, null))
                        .setIpAddress(host)
                        .setPort(port > 0 ? port : null)
                        .setUserSessionId(null)
                        .setIsSourceWindows(backupObjectOS != null && backupObjectOS.equalsIgnoreCase(CommonConstants.PLATFORM.WINDOWS.toString()))
                        .setCheckPrerequisites(false);
    }

    /**
     * Only Linux transporters are asked for a port: VMWARE, AWS and NUTANIX read it from their
     * deployment info, PHYSICAL from its discovery item. Other types, non-Linux hosts and any
     * thrown error, which is reported through the alerter, leave the result at -1.
     */
    private int getSShPort(TransporterHost transporterHost) {
        int port = -1;

        if (transporterHost.isLinuxTransporter()) {
            try {
                switch (transporterHost.getType()) {
                    case VMWARE: {
                        port = transporterHost.getVmwareDeploymentInfo().getSshPort();
                        break;
                    }

                    case AWS: {
                        port = transporterHost.getAwsDeploymentInfo().getSshPort();
                        break;
                    }

                    case NUTANIX: {
                        port = transporterHost.getNutanixDeploymentInfo().getSshPort();
                        break;
                    }

                    case PHYSICAL: {
                        port = getPhysicalTransporterSshPort(transporterHost);
                        break;
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        return port;
    }

    /**
     * Yields -1 when no physical transporter is registered for the host; otherwise the SSH port of
     * that transporter's discovery item.
     */
    private int getPhysicalTransporterSshPort(TransporterHost transporterHost) {
        int port = -1;
        TransporterHost physicalTransporterHost = physicalTransporterHostService.getPhysicalTransporterByHost(transporterHost.getHost());
        if (physicalTransporterHost != null) {
            PhysicalDiscoveryItem di = getPhysicalDiscoveryItem(physicalTransporterHost);
            port = di.getSshPort();
        }
        return port;
    }

    /**
     * A physical transporter found for the host takes precedence; otherwise the given transporter
     * host's vid is used, and with both null the result is null. The configured scan server path
     * always passes null as transporterHost.
     */
    private String getTransporterVid(TransporterHost transporterHost, TransporterHost physicalTransporterHost) {
        return physicalTransporterHost == null ? (transporterHost == null ? null : InventoryTypeService.toVid(transporterHost))
                : InventoryTypeService.toVid(physicalTransporterHost);
    }

    /**
     * Runs inside gr.readAndReturn and reads the repository from the reattached backup object. A
     * federated repository is replaced by the one backupRepositoryService returns for this backup
     * object and savepoint vid, and that repository's transporter host is returned.
     */
    private TransporterHost getTransporterHostByBackupObject(BackupObject backupObject, String savepointVid) throws Exception {
        return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBackupObject = gr.reattach(backupObject);
                BackupRepository br = localBackupObject.getRepository();

                if (br.isFederatedRepository()) {
                    br = backupRepositoryService.getActualBackupRepository(localBackupObject, savepointVid);
                }

                return (T) br.getTransporterHost();
            }
        });
    }

    /**
     * Walks from the deployment info to the physical machine and its discovery item, returning
     * that item through gr.reattach.
     */
    private PhysicalDiscoveryItem getPhysicalDiscoveryItem(TransporterHost th) {
        PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
        PhysicalMachine pm = deploymentInfo.getPhysicalMachine();
        return gr.reattach(pm.getDiscoveryItem());
    }
}
