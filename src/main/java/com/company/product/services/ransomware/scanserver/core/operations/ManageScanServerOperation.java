/*
 * Creates, updates and removes scan server records while keeping the in-memory holder registry and
 * agent sessions in step. save writes the record inside gr.write, taking credentials either from a
 * stored credential or from inline values. Once the write finishes, it updates the holder's max
 * workload and invalidates the agent session when connection fields changed. canRemove gathers the
 * items that block deletion, and remove reverts the ransomware scan configuration when one server
 * remains, deletes the record and drops its agent session. Holder details and agent session
 * contexts are read under ScanServerHolderRegistry.LOCK.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.integration.ransomwarescan.model.ActivityRansomwareScan;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.configuration.core.RansomwareScanConfigurationService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ManageScanServerOperation")
public class ManageScanServerOperation extends AbstractScanServerOperation {

    @Autowired
    private JobService jobService;

    @Autowired
    private RansomwareScanConfigurationService ransomwareScanConfigurationService;

    @Autowired
    private ScanServerAgentLifecycleOperation lifecycleOperation;

    public Long save(SaveScanServerRequest request) throws ScanServerServiceException {
        try {
            // Single-element arrays let the lambda passed to gr.write hand results back, since
            // locals captured by a lambda must be effectively final.
            final Long[] result = new Long[1];
            final boolean[] connectionChanged = new boolean[1];
            gr.write(() -> {
                boolean isNew = !ValidationUtils.isValidId(request.getId());
                ScanServer scanServer = isNew ? new ScanServer() : gr.get(ScanServer.class, request.getId());
                // Snapshot of the connection fields before they are overwritten, used later to
                // detect a connection change. It is null for new servers, so creating a server
                // never invalidates a session.
                ScanServer previous = isNew ? null : new ScanServer()
                        .setHost(scanServer.getHost())
                        .setSshPort(scanServer.getSshPort())
                        .setType(scanServer.getType())
                        .setCredentialId(scanServer.getCredentialId())
                        .setUsername(scanServer.getUsername())
                        .setPassword(scanServer.getPassword());
                // The request must carry a credential. A null one fails here, and the outer catch
                // wraps the failure in ScanServerServiceException.
                CredentialDto requestCredential = request.getCredential();
                Long credentialId = requestCredential.getId();
                CommonConstants.CREDENTIAL_TYPE type;
                String username;
                String password;
                // A referenced credential must exist and pass assertScanServerCredentialType. The
                // server copies its type and username but stores no password of its own.
                if (credentialId != null) {
                    // Use existing credential - validate it exists and is a supported type
                    Credential credential = this.getCredential(credentialId);
                    if (credential == null) {
                        throw new IllegalArgumentException(Lang.get("services.scanserver.error.credential.not.found"));
                    }
                    assertScanServerCredentialType(credential.getType());
                    type = credential.getType();
                    username = credential.getUsername();
                    password = null;
                } else {
                    // Use new inline credential
                    type = DtoHelperService.convertTo(CommonConstants.CREDENTIAL_TYPE.class, requestCredential.getType());
                    username = requestCredential.getUsername();
                    password = requestCredential.getPassword();
                    // Edit mode: keep existing password when sentinel is sent
                    if ("$FAKE_PASSWORD$".equals(password)) {
                        // The sentinel is accepted only when editing a server that already holds
                        // an inline password. New servers, and servers that previously used a
                        // stored credential, must supply a real password.
                        if (isNew || scanServer.getCredentialId() != null) {
                            throw new IllegalArgumentException(Lang.get("services.scanserver.error.credential.password.required"));
                        }
                        password = scanServer.getPassword();
                    }
                }
                scanServer.setId(request.getId())
                        .setName(request.getName())
                        .setPlatform(request.getPlatform())
                        .setHost(request.getHost())
                        .setType(type)
                        .setCredentialId(credentialId)
                        .setUsername(username)
                        .setPassword(password)
                        .setLoadFactor(request.getLoadFactor())
                        .setSshPort(request.getSshPort());
                DateTime now = DatetimeUtils.getCurrentDatetime();
                // added is set only on creation, while updated is refreshed on every save.
                if (isNew) {
                    scanServer.setAdded(now);
                }
                scanServer.setUpdated(now);
                gr.save(scanServer);
                result[0] = scanServer.getId();
                // Compared after gr.save against the pre-edit snapshot. Any difference in host,
                // port, type, credential id, username or password counts as a change.
                connectionChanged[0] = previous != null && isConnectionChanged(previous, scanServer);
            });
            // These steps run after the record is committed. Their failures are reported to the
            // alerter, and the saved id is still returned.
            try {
                this.refreshMaxWorkload(result[0], request.getLoadFactor());
                // Connection changes (host, port, credential) invalidate the agent session;
                // done after gr.write() has finished.
                if (connectionChanged[0]) {
                    lifecycleOperation.invalidateAgentSession(result[0]);
                }
            } catch (Throwable t) {
                alerter.error(t);
			}
			return result[0];
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * Objects.equals treats two nulls as equal, so clearing an already null field is not a change.
     */
    private static boolean isConnectionChanged(ScanServer previous, ScanServer current) {
        return !Objects.equals(previous.getHost(), current.getHost())
                || !Objects.equals(previous.getSshPort(), current.getSshPort())
                || !Objects.equals(previous.getType(), current.getType())
                || !Objects.equals(previous.getCredentialId(), current.getCredentialId())
                || !Objects.equals(previous.getUsername(), current.getUsername())
                || !Objects.equals(previous.getPassword(), current.getPassword());
    }

    /**
     * Skipped when either argument is null. The holder is updated under the registry lock, and the
     * workload signal is sent after the lock is released. When the server has no holder, only the
     * signal is sent.
     */
    private void refreshMaxWorkload(Long scanServerId, Integer loadFactor) {
        if (scanServerId == null || loadFactor == null) {
            return;
        }
        // Update the max workload of the scan server holder
        synchronized (ScanServerHolderRegistry.LOCK) {
            ScanServerHolderDetail holderDetail = this.getScanServerHolderDetail(scanServerId);
            if (holderDetail != null) {
                holderDetail.setMaxWorkload(loadFactor);
            }
        }
        // Signal workload changed
        holderRegistry.signalWorkloadChanged();
    }

    /**
     * Blocking items are the dependent jobs, the ransomware scan configuration when it is enabled
     * and points at this server, and running ransomware scan activities whose session uuid is in
     * this server's holder session map. Removal is allowed only when that list is empty; any
     * failure is wrapped in ScanServerServiceException.
     */
    public OperationCheckResponse canRemove(ScanServer scanServer) throws ScanServerServiceException {
        try {
            List<Identifiable> blockingItems = new ArrayList<>();
            // Check if there are any jobs that are using this scan server node
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(scanServer, Job.FILTER_TYPE.SOURCES)
            );
            // Check if ransomware scan configuration is enabled
            RansomwareScanConfiguration rswScanConfig = ransomwareScanConfigurationService.get();
            Boolean isRswConfigEnable = rswScanConfig != null && Boolean.TRUE.equals(rswScanConfig.isEnabled());
            if (isRswConfigEnable) {
                Long scanServerId = rswScanConfig.getScanServer() != null ? rswScanConfig.getScanServer().getId() : null;
                if (scanServerId != null && scanServerId.equals(scanServer.getId())) {
                    blockingItems.add(rswScanConfig);
                }
            }
            if (!response.getBlockingJobs().isEmpty()) {
                blockingItems.addAll(response.getBlockingJobs());
            }
            // Check if there are any ransomware scan activities that are using this scan server node
            List<ActivityRansomwareScan> ransomwareScanActivities =
                    gr.getMultipleByAttribute(
                        ActivityRansomwareScan.class,
                        Restriction.withAlias("activity"),
                        "activity.status", Activity.STATUS.RUNNING
                    );
            if (!ransomwareScanActivities.isEmpty()) {
                ScanServerHolderDetail holderDetail = this.getScanServerHolderDetail(scanServer.getId());
                if (holderDetail != null) {
                    for (ActivityRansomwareScan ransomwareScan : ransomwareScanActivities) {
                        if (holderDetail.getSessionDetailMap().containsKey(ransomwareScan.getSessionUuid())) {
                            blockingItems.add(ransomwareScan.getActivity());
                        }
                    }
                }
            }
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    public void remove(ScanServer scanServer) throws ScanServerServiceException {
        try {
            // If there is only one scan server node, revert the configuration to default setting
            if (gr.getInstanceCount(ScanServer.class) == 1) {
                alerter.l7info(
                        "services.scanserver.remove.last.reverting.ransomware.scan.config"
                );
                Long result = ransomwareScanConfigurationService.revertConfigToDefaultSetting();
                if (result == null) {
                    alerter.l7info("services.scanserver.remove.no.ransomware.scan.config.to.revert");
                }
                alerter.l7info("services.scanserver.remove.ransomware.scan.config.reverted");
            }
            gr.remove(scanServer);
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
        // Drop the agent session of the removed scan server
        try {
            // The session is dropped only after the record is removed. A failure here is reported
            // and not thrown, since the removal has already happened.
            lifecycleOperation.invalidateAgentSession(scanServer.getId());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public List<ScanServer> getScanServersByCredentialId(Long credentialId) throws ScanServerServiceException {
        try {
            // Matches scan servers on the credentialId attribute with no extra restriction.
            return gr.getMultipleByAttribute(ScanServer.class, null, "credentialId", credentialId);
        } catch (Exception e) {
            throw new ScanServerServiceException(e);
        }
    }

    /**
     * Check if the credential information has changed in the agent session context.
     *
     * @param agentSessionUuid the agent session UUID
     * @param currentCredential the credential of the scan server to compare
     * @return true if the credential information has changed
     * @throws ScanServerServiceException if an error occurs
     */
    public boolean isCredentialChanged(
            String agentSessionUuid,
            CredentialDto currentCredential
    ) throws ScanServerServiceException {
        // The lookup and comparison run under the registry lock. When no session context exists
        // for the uuid, the result is false. On a change, the old and new credential types and
        // usernames are logged.
        synchronized (ScanServerHolderRegistry.LOCK) {
            AgentSessionContext context = this.getAgentSessionContext(agentSessionUuid);
            if (context != null) {
                CredentialDto oldCredential = context.getCredential();
                boolean isChanged = isChanged(oldCredential, currentCredential);
                if (isChanged) {
                    alerter.l7info("services.scanserver.credential.changed",
                            oldCredential.getType(), oldCredential.getUsername(),
                            currentCredential.getType(), currentCredential.getUsername());
                }
                return isChanged;
            }
        }
        return false;
    }
}
