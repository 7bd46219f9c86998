package com.company.product.services.transporter.transporterHost;

import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.directconnect.active.event.DirectConnectTransportersEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.RepairInfo;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads transporters and keeps their stored state, runtime info and repair marks up to date.
 */
@Service
public class TransporterHostService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * The transporter that reported this uuid when it was discovered, null when there is none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getByUuid(String uuid) throws TransporterHostServiceException {
        try {
            return gr.getSingleByAttribute(TransporterHost.class, Restriction.withAlias("runtimeInfo"),
                    "runtimeInfo.uuid", uuid, "masterTenantVid", null);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getByHostAndPort(String host, Integer port) throws TransporterHostServiceException {
        try {
            return gr.getSingleByAttribute(TransporterHost.class, null, "host", host, "port", port, "masterTenantVid", null);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * The VM agent registered for the host, null when there is none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getVmAgentByHost(String host) throws TransporterHostServiceException {
        try {
            List<TransporterHost> agents = gr.getMultipleByAttribute(TransporterHost.class, null,
                    "host", host, "type", TransporterHost.TYPE.VMAGENT);
            return agents.isEmpty() ? null : agents.get(0);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * The first transporter, by name, registered for the host that is not inaccessible; null when
     * there is none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getFirstAccessibleTransporterByHost(String host) throws TransporterHostServiceException {
        try {
            return gr.getSortedByName(TransporterHost.class, "host", host).stream()
                    .filter(th -> th.getMasterTenantVid() == null && th.isAccessible())
                    .findFirst()
                    .orElse(null);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Runtime info is valid once the transporter reported its uuid and version.
     */
    public boolean isValidRuntimeInfo(RuntimeInfo runtimeInfo) {
        return runtimeInfo != null && StringUtils.isNotEmpty(runtimeInfo.getUuid())
                && StringUtils.isNotEmpty(runtimeInfo.getVersion());
    }

    /**
     * Probes the transporter, through its proxy when it has one; any failure counts as not alive.
     */
    public boolean checkTransporterAlive(TransporterHost th) {
        try {
            TransporterHost proxy = transporterDiscoveryService.getProxyTransporterFromDeploymentInfo(th);
            return transporterDiscoveryService.handleConnectionWithKey(th, proxy) == TransporterDiscoveryService.DISCOVER_RESULT.OK;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Raises the alarm that active direct connect transporters wait for acceptance, or clears it
     * when none waits.
     */
    @Transactional(readOnly = true)
    public void checkAndNotifyPendingDirectConnectTransporters() throws TransporterHostServiceException {
        try {
            int count = gr.getInstanceCount(TransporterHost.class, null,
                    "directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE,
                    "directConnectStatus", TransporterHost.DIRECT_CONNECT_STATUS.PENDING);
            if (count > 0) {
                alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new DirectConnectTransportersEvent(count));
            } else {
                alerter.dismissAlarmsWithName(DirectConnectTransportersEvent.class);
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost setProgress(TransporterHost th, int progress) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setProgress(progress);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost setStatus(TransporterHost th, StateInfo.STATUS status) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setStatus(status);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost setChangeStatus(TransporterHost th, StateInfo.CHANGE_STATUS changeStatus) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setChangeStatus(changeStatus);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Ends the running operation with the given state. An OK state also accepts pending edits,
     * clears the pending change, the alert and the alarms of the transporter, except those of the
     * preserved event classes.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost setState(TransporterHost th, Stateful.STATE state, Class<?>... preserveAlarms) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                th.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                th.applyEditChanges();
                alerter.clearAlarmsWithPreservedEventsForItem(th, preserveAlarms);
            }
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost attachAlert(TransporterHost th, Alert alert) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setAlert(alert);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost setIsOutOfDate(TransporterHost th, boolean isOutOfDate) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.setIsOutOfDate(isOutOfDate);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost changeType(TransporterHost th, TransporterHost.TYPE type) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.setType(type);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Sets the address the transporter is reached at, without a rollback point.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost setAddress(TransporterHost th, String address) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.setHostNoRollback(address);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Stores the pre-shared key (hex) of the transporter.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost updateKey(TransporterHost th, String key) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.getRuntimeInfo() == null) {
                th.setRuntimeInfo(new RuntimeInfo());
            }
            th.getRuntimeInfo().setKey(key);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost updateJournalServiceVersion(TransporterHost th, String version, boolean supported) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getRuntimeInfo().setJournalServiceVersion(version).setJournalServiceSupport(supported);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Stores what the transporter reported when it was probed. Capabilities are kept as they were
     * when the transporter reported none.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost update(TransporterHost th, String uuid, String biosRawUuid, String version, String fingerprint,
            DateTime notBefore, DateTime notAfter, CapabilityInfo capabilityInfo, boolean journalServiceSupport,
            String journalServiceVersion, String responseDetails, String javaTransporterVersion) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.getRuntimeInfo() == null) {
                th.setRuntimeInfo(new RuntimeInfo());
            }
            RuntimeInfo ri = th.getRuntimeInfo()
                    .setUuid(uuid)
                    .setBiosRawUuid(biosRawUuid)
                    .setVersion(version)
                    .setFingerprint(fingerprint)
                    .setCertificate(RuntimeInfo.CERTIFICATE_STATUS.TRUSTED)
                    .setNotBefore(notBefore)
                    .setNotAfter(notAfter)
                    .setJournalServiceSupport(journalServiceSupport)
                    .setJournalServiceVersion(journalServiceVersion)
                    .setResponseDetails(responseDetails)
                    .setJavaTransporterVersion(javaTransporterVersion);
            if (capabilityInfo != null) {
                ri.setOs(capabilityInfo.getOs())
                        .setVmwarevSphereSupport(capabilityInfo.isVmwarevSphereSupport())
                        .setVmwarevSpherePre55Support(capabilityInfo.isVmwarevSpherePre55Support())
                        .setMsHypervSupport(capabilityInfo.isMsHypervSupport())
                        .setNutanixSupport(capabilityInfo.isNutanixSupport())
                        .setAwsEc2Support(capabilityInfo.isAwsEc2Support())
                        .setRepositoryManagementSupport(capabilityInfo.isRepositoryManagementSupport())
                        .setCifsShareSupport(capabilityInfo.isCifsShareSupport())
                        .setNfsShareSupport(capabilityInfo.isNfsShareSupport())
                        .setRepositoryEncryptionSupport(capabilityInfo.isRepositoryEncryptionSupport())
                        .setAwsS3Support(capabilityInfo.isAwsS3Support())
                        .setAzureBlobSupport(capabilityInfo.isAzureBlobSupport())
                        .setHpeStoreOnceCatalystSupport(capabilityInfo.isHpeStoreOnceCatalystSupport())
                        .setWindowsGuestsRecoverySupport(capabilityInfo.isWindowsGuestsRecoverySupport())
                        .setLinuxGuestsRecoverySupport(capabilityInfo.isLinuxGuestsRecoverySupport())
                        .setAixGuestsRecoverySupport(capabilityInfo.isAixGuestsRecoverySupport())
                        .setFlashVmBootSupport(capabilityInfo.isFlashVmBootSupport())
                        .setSaaSRepositorySupport(capabilityInfo.isSaaSRepositorySupport())
                        .setOlrSupport(capabilityInfo.isOlrSupport())
                        .setDirectConnectSupport(capabilityInfo.isDirectConnectSupport())
                        .setExecuteCommandSupport(capabilityInfo.isExecuteCommandSupport())
                        .setTapeManagementSupport(capabilityInfo.isTapeManagementSupport())
                        .setSupportsBottleneckDetection(capabilityInfo.isSupportsBottleneckDetection())
                        .setFreeBsd(StringUtils.containsIgnoreCase(capabilityInfo.getOs(), "freebsd"));
            }
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Marks the transporter installation as needing repair. Returns true when the mark is new,
     * false when it was already marked for the current host.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean markRepairNeeded(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.isRepairMarkedForCurrentHost()) {
                return false;
            }
            th.setRepairInfo(RepairInfo.raisedFor(th.getHost()));
            return true;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Counts a repair attempt and returns the number of attempts made, this one included.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int recordRepairAttempt(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.getRepairInfo() == null) {
                th.setRepairInfo(RepairInfo.raisedFor(th.getHost()));
            }
            return th.getRepairInfo().startAttempt();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Gives back an attempt of a repair that never touched the host.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void releaseRepairAttempt(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.getRepairInfo() != null) {
                th.getRepairInfo().releaseAttempt();
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void clearRepairNeeded(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.setRepairInfo(null);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
