/*
 * Routes lifecycle operations for universal transporters to platform-specific services, picking
 * the target by which deployment info a TransporterHost carries: Hyper-V, Proxmox, physical,
 * Oracle RMAN or VME. Most methods test those deployment-info fields in a fixed order, so the
 * first non-null one decides the path, and they wrap any failure in
 * TransporterServiceIntegrationException. Upgrade takes exclusive locks on physical and Oracle
 * RMAN discovery items and then runs the platform call inside runRepoAwareOperation. When a
 * successful upgrade reports a new key, it writes that key back through transporterHostService.
 * Discovery-item update events start asynchronous rediscovery of the linked transporters, and
 * power control and on-host key detection are not supported.
 */
package com.company.product.services.transporter.core.universal.operation;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostServiceException;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostServiceException;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalLinuxTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalWindowsTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.ProxmoxTransporterDeploymentService;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.DeployProxmoxTransporterRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.RemoveProxmoxDeploymentInfoRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.UpgradeProxmoxTransporterRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterDeploymentService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
import com.company.product.hypervisors.vme.transporter.core.call.RemoveVmeDeploymentInfoRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.deploy.core.InstallationDestroyedException;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.AbstractTransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.GenericLinuxTransporterDeploymentService;
import com.company.product.services.transporter.core.integration.GenericTransporterDeploymentServiceException;
import com.company.product.services.transporter.core.integration.GenericWindowsTransporterDeploymentService;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.deploy.WindowsTransporterDeploymentService;
import com.company.product.services.transporter.deploy.WindowsTransporterDeploymentServiceException;
import com.company.product.services.transporter.deploy.call.DeployWindowsTransporterRequest;
import com.company.product.services.transporter.deploy.call.DetectOrInjectWindowsTransporterKeyRequest;
import com.company.product.services.transporter.deploy.call.RemoveWindowsDeploymentInfoRequest;
import com.company.product.services.transporter.deploy.call.UpgradeWindowsTransporterRequest;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every public method below is an override of AbstractTransporterServiceIntegration. The class
 * also uses the inherited members gr, alerter, taskExecutorService and runRepoAwareOperation,
 * which are not declared in this class.
 */
@Component
public class UniversalTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

    /**
     * Serves hosts with Hyper-V deployment info for deploy, upgrade, key injection and uninstall,
     * always with the username and password of the host's first Hyper-V discovery item.
     */
    @Autowired
    private WindowsTransporterDeploymentService windowsTransporterDeploymentService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    /**
     * Covers more than physical hosts: its isDeploymentBarred check gates canStartUpgrade and
     * upgrade for every host type, and it also resolves the PhysicalDiscoveryItem used for
     * credentials and OS type.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Used only to store the key that a successful upgrade returns when it differs from the host's
     * current runtime key.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Handles Windows physical hosts and every Oracle RMAN host, because the Oracle RMAN upgrade
     * path always sets isLinuxCore to false.
     */
    @Autowired
    private PhysicalWindowsTransporterDeploymentService physicalWindowsTransporterDeploymentService;

    /**
     * Chosen for physical items of type LINUX or AIX in upgrade and injectKey, and for Oracle RMAN
     * items of type LINUX in injectKey.
     */
    @Autowired
    private PhysicalLinuxTransporterDeploymentService physicalLinuxTransporterDeploymentService;

    @Autowired
    private ProxmoxTransporterDeploymentService proxmoxTransporterDeploymentService;

    /**
     * Used for VME key injection and uninstall. VME upgrades do not use this service; they go
     * through genericLinuxTransporterDeploymentService.
     */
    @Autowired
    private VmeTransporterDeploymentService vmeTransporterDeploymentService;

    @Autowired
    private VmeTransporterHostService vmeTransporterHostService;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;

    @Autowired
    private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;

    /**
     * Acquires and releases the group of exclusive discovery-item locks that upgrade holds for
     * physical and Oracle RMAN hosts.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Upgrades VME hosts, and also active direct-connect hosts whose runtime OS is reported as
     * Linux.
     */
    @Autowired
    private GenericLinuxTransporterDeploymentService genericLinuxTransporterDeploymentService;

    /**
     * Used only by upgradeActiveTransporter, for direct-connect hosts whose runtime OS is reported
     * as Windows.
     */
    @Autowired
    private GenericWindowsTransporterDeploymentService genericWindowsTransporterDeploymentService;

    /**
     * Hyper-V info is checked before Proxmox info, so a host carrying both takes the Windows path.
     * Physical, Oracle RMAN and VME hosts reach FeatureNotSupportedException, which the catch
     * below wraps. Only the Proxmox request receives proxyTransporterHost.
     */
    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener,
            TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            DeployTransporterResponse deployResponse = null;

            if (transporterHost.getHypervDeploymentInfo() != null) {
                // Credentials come from the first linked Hyper-V discovery item. If that item is
                // null, the failure surfaces as a wrapped exception from the catch.
                final HypervDiscoveryItem di = hypervTransporterHostService.getFirstDiscoveryItem(transporterHost);
                DeployWindowsTransporterRequest deployRequest = new DeployWindowsTransporterRequest()
                        .setTransporterHost(transporterHost).setProgressListener(progressListener)
                        .setUsername(di.getUsername()).setPassword(di.getPassword());
                deployResponse = windowsTransporterDeploymentService.deploy(deployRequest);
            } else if (transporterHost.getProxmoxDeploymentInfo() != null) {
                final ProxmoxDiscoveryItem di = proxmoxTransporterHostService.getFirstDiscoveryItem(transporterHost);
                // Because di is statically typed ProxmoxDiscoveryItem, this call binds to the
                // overload that asks proxmoxDiscoveryItemService for credentials.
                final EntranceCredentials entranceCredentials = getEntranceCredentials(di);
                // The port is passed on unchanged, so a null stays null here; only injectKey
                // replaces a null Proxmox port with 22.
                final Integer sshPort = di.getSshPort();
                DeployProxmoxTransporterRequest deployRequest = new DeployProxmoxTransporterRequest()
                        .setTransporterHost(transporterHost).setProgressListener(progressListener)
                        .setEntranceCredentials(entranceCredentials).setProxyTransporterHost(proxyTransporterHost)
                        .setSshPort(sshPort);
                deployResponse = proxmoxTransporterDeploymentService.deploy(deployRequest);
            } else {
                throw new FeatureNotSupportedException();
            }

            return deployResponse;
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Discovery is never refused at this level; the request is not inspected at all.
        return true;
    }

    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request)
            throws TransporterServiceIntegrationException {
        // No preparation work is done; callers always get a fresh response with default contents.
        return new PrepareForDiscoveryResponse();
    }

    /**
     * Direct-connect hosts are refused before any deployment info is read. Proxmox, VME and hosts
     * with no deployment info fall through to false, so only Hyper-V, physical and Oracle RMAN
     * hosts can qualify.
     */
    @Override
    public boolean canStartRepair(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            if (th.isActiveDirectConnect()) {
                return false;
            }

            if (th.getHypervDeploymentInfo() != null) {
                return hypervTransporterHostService.getFirstDiscoveryItem(th) != null;
            } else if (th.getPhysicalDeploymentInfo() != null) {
                final PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(th);
                // Boolean.TRUE.equals treats a null useExistingAgent as false. For example, a
                // physical item whose type is not LINUX and whose useExistingAgent is null allows
                // repair, while the same item with useExistingAgent true does not.
                return (di != null && !Boolean.TRUE.equals(di.getUseExistingAgent())
                        && !PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType()));
            } else if (th.getOracleRmanDeploymentInfo() != null) {
                final OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(th);
                // Oracle RMAN repair is allowed only when a first discovery item exists and its
                // type is not the Oracle RMAN LINUX type.
                return (di != null && !OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType()));
            } else {
                return false;
            }
        } catch (Exception t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public boolean canStartUpgrade(final DiscoverTransporterRequest request)
            throws TransporterServiceIntegrationException {
        try {
            // The barred check runs first and short-circuits, so the superclass decision is
            // consulted only for hosts that are not barred. The check applies whatever deployment
            // info the host has.
            return !physicalTransporterHostService.isDeploymentBarred(request.getTransporterHost())
                    && super.canStartUpgrade(request);
        } catch (Exception t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request)
            throws TransporterServiceIntegrationException {
        @SuppressWarnings("rawtypes")
        final LockContainer[] lockContainer = new LockContainer[] { null };
        try {
            // Every later check reads the reattached instance th, not the object passed in the
            // request.
            TransporterHost th = gr.reattach(request.getTransporterHost());

            // to allow "development outdated" aka hypervTransporters, or physical deployment barred. There is will not be lock.
            if (physicalTransporterHostService.isDeploymentBarred(th) && th.getHypervDeploymentInfo() == null
                    && th.getProxmoxDeploymentInfo() == null) {
                // Returns before any lock is taken. A barred host still continues past this point
                // when it has Hyper-V or Proxmox deployment info.
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            if (th.isActiveDirectConnect()) { // after reattach - data could be changed
                // Direct-connect hosts are routed before the deployment-info checks and never take
                // discovery-item locks in this method.
                return upgradeActiveTransporter(request, th);
            } else if (th.getHypervDeploymentInfo() == null && th.getPhysicalDeploymentInfo() == null
                    && th.getOracleRmanDeploymentInfo() == null && th.getProxmoxDeploymentInfo() == null
                    && th.getVmeDeploymentInfo() == null) {
                // A host with none of the five deployment-info types is skipped. Any host past
                // this point therefore has at least one of them.
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            final ProgressListener pl = request.getProgressListener();

            // The lambda passed to runRepoAwareOperation can only capture effectively final
            // locals, so the result is written into this one-element array and read back after the
            // call.
            final UpgradeTransporterResponse[] response = new UpgradeTransporterResponse[] { null };
            // for the time being there is no lock for hyperv & proxmox upgrade
            final List<DiscoveryItem> discoveryItemsToLock = new ArrayList<>();
            // A physical host contributes its single discovery item, while an Oracle RMAN host
            // contributes every linked item. Hyper-V, Proxmox and VME hosts add nothing, so the
            // lock step is skipped for them.
            if (th.getPhysicalDeploymentInfo() != null) {
                discoveryItemsToLock.add(physicalTransporterHostService.getDiscoveryItem(th));
            }
            if (th.getOracleRmanDeploymentInfo() != null) {
                discoveryItemsToLock.addAll(oracleRmanTransporterHostService.getDiscoveryItems(th));
            }
            if (!discoveryItemsToLock.isEmpty()) {
                // One owner is shared by all requests, so the items are locked as one group
                // through a single lockService.lock call.
                final LockOwner owner = LockOwner.create(Lang.get("services.transporter.lock.upgrade"));
                final List<LockRequest> lockRequests = new ArrayList<>();
                for (DiscoveryItem discoveryItemToLock : discoveryItemsToLock) {
                    LockRequest lockRequest = LockRequest.exclusive(discoveryItemToLock, owner, true,
                            LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER);
                    lockRequests.add(lockRequest);
                }
                lockContainer[0] = lockService.lock(lockRequests, null);
                // The upgrade work below starts only after this assertion returns. Whatever
                // happens afterwards, the finally block unlocks the container stored in
                // lockContainer[0].
                LockUtils.assertLocked(lockContainer[0]);
            }

            // The platform dispatch runs inside this operation. The lambda reports its outcome
            // only through response[0], and exceptions it rethrows reach the outer catch.
            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    // Dispatch order is Hyper-V, Proxmox, VME, then the else branch. Because the
                    // all-null case was rejected earlier, the else branch only sees hosts with
                    // physical or Oracle RMAN info.
                    if (th.getHypervDeploymentInfo() != null) {
                        final HypervDiscoveryItem di = hypervTransporterHostService.getFirstDiscoveryItem(th);
                        // The repair flag is forwarded for Hyper-V and for physical or Oracle RMAN
                        // hosts. The Proxmox and VME requests do not set it.
                        final UpgradeWindowsTransporterRequest upgradeRequest = new UpgradeWindowsTransporterRequest()
                                .setTransporterHost(th).setProgressListener(pl).setUsername(di.getUsername())
                                .setPassword(di.getPassword())
                                .setProxyTransporterHost(request.getProxyTransporterHost())
                                .setRepair(request.isRepair());
                        response[0] = windowsTransporterDeploymentService.upgrade(upgradeRequest);
                    } else if (th.getProxmoxDeploymentInfo() != null) {
                        final ProxmoxDiscoveryItem di = proxmoxTransporterHostService.getFirstDiscoveryItem(th);
                        final EntranceCredentials entranceCredentials = getEntranceCredentials(di);
                        final UpgradeProxmoxTransporterRequest upgradeRequest = new UpgradeProxmoxTransporterRequest()
                                .setTransporterHost(th).setProgressListener(pl)
                                .setEntranceCredentials(entranceCredentials).setSshPort(di.getSshPort())
                                .setProxyTransporterHost(request.getProxyTransporterHost());
                        response[0] = proxmoxTransporterDeploymentService.upgrade(upgradeRequest);
                    } else if (th.getVmeDeploymentInfo() != null) {
                        // The VME upgrade request carries no credentials or port, only the host,
                        // listener and proxy.
                        UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest().setTransporterHost(th)
                                .setProgressListener(pl).setProxyTransporterHost(request.getProxyTransporterHost());
                        response[0] = genericLinuxTransporterDeploymentService.upgrade(upgradeRequest);
                    } else {
                        final EntranceCredentials entranceCredentials;
                        final Integer sshPort;
                        final boolean isLinuxCore;
                        boolean isAix = false;
                        if (th.getPhysicalDeploymentInfo() != null) {
                            final PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(th);
                            entranceCredentials = getEntranceCredentials(di);
                            sshPort = di.getSshPort();
                            // Both LINUX and AIX count as Linux core, while isAix is set only for
                            // AIX. An AIX item goes to the Linux service with the AIX flag set; a
                            // WINDOWS item goes to the Windows service.
                            isLinuxCore = (PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType())
                                    || PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType()));
                            isAix = PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType());
                        } else { // oracle RMan discovery item
                            final OracleRmanDiscoveryItem di = oracleRmanTransporterHostService
                                    .getFirstDiscoveryItem(th);
                            // Oracle RMAN hosts log in with the OS username and password of their
                            // first discovery item and always use the Windows physical service,
                            // because isLinuxCore is false.
                            entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(),
                                    di.getOsPassword());
                            sshPort = di.getSshPort();
                            isLinuxCore = false;
                        }

                        final UpgradePhysicalTransporterRequest upgradeRequest = new UpgradePhysicalTransporterRequest()
                                .setTransporterHost(th).setProgressListener(pl)
                                .setEntranceCredentials(entranceCredentials).setSshPort(sshPort)
                                .setProxyTransporterHost(request.getProxyTransporterHost())
                                .setRepair(request.isRepair()).setAix(isAix);
                        if (isLinuxCore) {
                            response[0] = physicalLinuxTransporterDeploymentService.upgrade(upgradeRequest);
                        } else {
                            response[0] = physicalWindowsTransporterDeploymentService.upgrade(upgradeRequest);
                        }
                    }
                    // A key is stored only when the result is SUCCEEDED, the returned key is
                    // non-null, and it differs from the runtime key. For example, runtime key k1
                    // with returned k2 triggers updateKey, while a returned k1 or a null key
                    // writes nothing.
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        final String key = response[0].getKeyAsString();
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (WindowsTransporterDeploymentServiceException | GenericTransporterDeploymentServiceException e) {
                    // Deployment failures are absorbed only in TRY_UPGRADE_OUTDATED mode without
                    // repair; in every other case they are rethrown. Exception types other than
                    // these two are not caught here.
                    if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED
                            || request.isRepair()) {
                        throw e;
                    }
                    alerter.error(e);
                    // The absorbed failure becomes a SKIPPED result. It is marked
                    // installation-destroyed when an InstallationDestroyedException appears
                    // anywhere in the cause chain of e.
                    response[0] = new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED)
                            .setInstallationDestroyed(InstallationDestroyedException.isInChain(e));
                }
            });

            return response[0];
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        } finally {
            // The unlock runs on success, on a skip and on failure, but only when locks were
            // actually acquired above.
            if (lockContainer[0] != null) {
                lockService.unlock(lockContainer[0]);
            }
        }
    }

    /**
     * Upgrades direct-connect hosts without taking any discovery-item locks. The OS name from
     * runtime info is upper-cased, so linux and Windows both match, and any other value hits
     * FeatureNotSupportedException.
     */
    private UpgradeTransporterResponse upgradeActiveTransporter(final UpgradeTransporterRequest request,
            final TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            final ProgressListener pl = request.getProgressListener();

            final UpgradeTransporterResponse[] response = new UpgradeTransporterResponse[] { null };

            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    // The proxy passed in the request wins. When it is null, the proxy is taken
                    // from the host's own deployment info.
                    UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest().setTransporterHost(th)
                            .setProgressListener(pl)
                            .setProxyTransporterHost(request.getProxyTransporterHost() != null
                                    ? request.getProxyTransporterHost()
                                    : th.getProxyTransporterFromDeploymentInfo(gr));

                    UpgradeTransporterResponse upgradeResponse = null;
                    switch (th.getRuntimeInfo().getOs().toUpperCase()) {
                        case "LINUX":
                            upgradeResponse = genericLinuxTransporterDeploymentService
                                    .upgrade(upgradeRequest);
                            break;
                        case "WINDOWS":
                            upgradeResponse = genericWindowsTransporterDeploymentService
                                    .upgrade(upgradeRequest);
                            break;
                        default:
                            throw new FeatureNotSupportedException();
                    }
                    response[0] = upgradeResponse;
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        final String key = response[0].getKeyAsString();
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (GenericTransporterDeploymentServiceException e) {
                    // Unlike the main upgrade path, this absorbs failures in TRY_UPGRADE_OUTDATED
                    // mode even when the request is a repair. The SKIPPED response it builds
                    // carries no installation-destroyed flag.
                    if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                        throw e;
                    }
                    alerter.error(e);
                    response[0] = new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
                }
            });

            return response[0];
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            // Returns every transporter host whose type attribute is UNIVERSAL. No filter on
            // version or outdated state is applied here.
            return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.UNIVERSAL);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void handleSucceededDiscovery(final TransporterHost transporterHost)
            throws TransporterServiceIntegrationException {
        // Derived class may override this method
    }

    @Override
    public void cleanupFailedDiscovery(final CleanupFailedDiscoveryRequest request)
            throws TransporterServiceIntegrationException {
        // Derived class may override this method
    }

    /**
     * Chooses the refresh path by the runtime class of the event's discovery item. Items of any
     * other class are ignored and nothing happens.
     */
    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        if (event.getDi() instanceof OracleRmanDiscoveryItem) {
            refreshLinkedOracleRmanTransporter((OracleRmanDiscoveryItem) event.getDi());
        } else if (event.getDi() instanceof HypervDiscoveryItem) {
            refreshLinkedHypervTransporter((HypervDiscoveryItem) event.getDi());
        } else if (event.getDi() instanceof PhysicalDiscoveryItem) {
            refreshLinkedPhysicalTransporter((PhysicalDiscoveryItem) event.getDi());
        } else if (event.getDi() instanceof ProxmoxDiscoveryItem) {
            refreshLinkedProxmoxTransporter((ProxmoxDiscoveryItem) event.getDi());
        }
    }

    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // No universal transporter is ever reported as powered on, which matches powerOn and
        // powerOff always throwing.
        return Collections.emptyList();
    }

    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Universal transporter cannot be powered on");
    }

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Universal transporter cannot be powered off");
    }

    /**
     * Unlike most methods here, this one checks every deployment-info type and adds up the
     * blocking items from all of them. An item is left out only when its VID appears in the
     * request's skipped list.
     */
    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request)
            throws TransporterServiceIntegrationException {
        try {
            final List<Identifiable> blockingItems = new ArrayList<>();

            if (request.getTransporterHost().getHypervDeploymentInfo() != null) {
                List<HypervHost> hypervHosts = hypervTransporterHostService
                        .getHypervHosts(request.getTransporterHost());
                // HypervHost can be linked with multiple transporterHosts.
                // If deploymentInfo is used by other transporterHosts -> it can be skipped
                // only blocking discoveryItems throw an error and stop transporter removal
                Map<String, HypervHost> hostVidHostMap = new HashMap<>();
                Set<String> hostVidList = new HashSet<>();
                for (HypervHost hypervHost : hypervHosts) {
                    String hostVid = InventoryTypeService.toVid(hypervHost);
                    hostVidHostMap.put(hostVid, hypervHost);
                    hostVidList.add(hostVid);
                }
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    for (String hostVid : hostVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            hypervHosts.remove(hostVidHostMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(hypervHosts);
            }

            if (request.getTransporterHost().getPhysicalDeploymentInfo() != null) {
                final PhysicalMachine physicalMachine = request.getTransporterHost().getPhysicalDeploymentInfo()
                        .getPhysicalMachine();
                // A physical deployment without a machine adds nothing. A null skipped list counts
                // the machine as blocking, and an empty one does too.
                if (physicalMachine != null) {
                    String physicalMachineVid = InventoryTypeService.toVid(physicalMachine);
                    if (request.getSkippedVidList() == null || !request.getSkippedVidList().contains(
                            physicalMachineVid)) {
                        blockingItems.add(physicalMachine);
                    }
                }
            }

            if (request.getTransporterHost().getOracleRmanDeploymentInfo() != null) {
                List<OracleRmanDiscoveryItem> discoveryItems = oracleRmanTransporterHostService
                        .getDiscoveryItems(request.getTransporterHost());

                // Applies the same VID filtering as the Hyper-V block, but to the Oracle RMAN
                // discovery items linked to this host.
                Map<String, OracleRmanDiscoveryItem> discoveryItemVidDiscoveryItemMap = new HashMap<>();
                Set<String> discoveryItemVidList = new HashSet<>();
                for (OracleRmanDiscoveryItem discoveryItem : discoveryItems) {
                    String discoveryItemVid = InventoryTypeService.toVid(discoveryItem);
                    discoveryItemVidDiscoveryItemMap.put(discoveryItemVid, discoveryItem);
                    discoveryItemVidList.add(discoveryItemVid);
                }
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    for (String hostVid : discoveryItemVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            discoveryItems.remove(discoveryItemVidDiscoveryItemMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(discoveryItems);
            }

            // Applies the same VID filtering to the Proxmox hosts linked to this transporter.
            if (request.getTransporterHost().getProxmoxDeploymentInfo() != null) {
                List<ProxmoxHost> proxmoxHosts = proxmoxTransporterHostService
                        .getProxmoxHosts(request.getTransporterHost());
                // ProxmoxHost can be linked with multiple transporterHosts.
                // If deploymentInfo is used by other transporterHosts -> it can be skipped
                // only blocking discoveryItems throw an error and stop transporter removal
                Map<String, ProxmoxHost> hostVidHostMap = new HashMap<>();
                Set<String> hostVidList = new HashSet<>();
                for (ProxmoxHost proxmoxHost : proxmoxHosts) {
                    String hostVid = InventoryTypeService.toVid(proxmoxHost);
                    hostVidHostMap.put(hostVid, proxmoxHost);
                    hostVidList.add(hostVid);
                }
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    for (String hostVid : hostVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            proxmoxHosts.remove(hostVidHostMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(proxmoxHosts);
            }

            // Applies the same VID filtering to the VME hosts linked to this transporter.
            if (request.getTransporterHost().getVmeDeploymentInfo() != null) {
                List<VmeHost> vmeHosts = vmeTransporterHostService
                        .getVmeHosts(request.getTransporterHost());
                // VmeHost can be linked with multiple transporterHosts.
                // If deploymentInfo is used by other transporterHosts -> it can be skipped
                // only blocking discoveryItems throw an error and stop transporter removal
                Map<String, VmeHost> hostVidHostMap = new HashMap<>();
                Set<String> hostVidList = new HashSet<>();
                for (VmeHost vmeHost : vmeHosts) {
                    String hostVid = InventoryTypeService.toVid(vmeHost);
                    hostVidHostMap.put(hostVid, vmeHost);
                    hostVidList.add(hostVid);
                }
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    for (String hostVid : hostVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            vmeHosts.remove(hostVidHostMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(vmeHosts);
            }

            // The final argument is true only when nothing blocks. With one remaining blocking
            // host the response lists it and reports false.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void scheduleDestroy(final TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // A host without any deployment info returns without queuing anything. Otherwise
            // exactly one uninstall task is queued, chosen in the order Hyper-V, Proxmox, VME,
            // then physical or Oracle RMAN.
            if (th.getHypervDeploymentInfo() == null && th.getPhysicalDeploymentInfo() == null
                    && th.getOracleRmanDeploymentInfo() == null && th.getProxmoxDeploymentInfo() == null
                    && th.getVmeDeploymentInfo() == null) {
                return;
            }

            if (th.getHypervDeploymentInfo() != null) {
                // The removal request is built here, in the caller's thread and before queuing.
                // Failures while reading host data therefore reach the caller wrapped, while the
                // queued task only uses the captured request.
                final RemoveWindowsDeploymentInfoRequest removeRequest = createRemoveWindowsDeploymentInfoRequest(th);

                final String taskName = Lang.get("services.transporter.deployment.task.uninstall");
                // The task runs under a system account. Failures inside it are only reported
                // through alerter and never reach the caller of scheduleDestroy.
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                    try {
                        windowsTransporterDeploymentService.remove(removeRequest);
                    } catch (final Throwable t) {
                        alerter.error(t);
                    }
                });
            } else if (th.getProxmoxDeploymentInfo() != null) {
                final RemoveProxmoxDeploymentInfoRequest removeRequest = createRemoveProxmoxDeploymentInfoRequest(th);

                final String taskName = Lang.get("services.transporter.deployment.task.uninstall");
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                    try {
                        proxmoxTransporterDeploymentService.remove(removeRequest);
                    } catch (final Throwable t) {
                        alerter.error(t);
                    }
                });
            } else if (th.getVmeDeploymentInfo() != null) {
                // For VME hosts the uninstall target is resolved by
                // vmeTransporterDeploymentService instead of by a local helper.
                final RemoveVmeDeploymentInfoRequest removeRequest = vmeTransporterDeploymentService
                        .resolveUninstallTarget(th);

                final String taskName = Lang.get("services.transporter.deployment.task.uninstall");
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                    try {
                        vmeTransporterDeploymentService.remove(removeRequest);
                    } catch (final Throwable t) {
                        alerter.error(t);
                    }
                });
            } else {
                // This branch serves both physical and Oracle RMAN hosts. The request's Linux
                // flag, set by the helper, picks the Linux or Windows physical service inside the
                // task.
                final RemovePhysicalDeploymentInfoRequest removeRequest = createRemovePhysicalDeploymentInfoRequest(
                        th);

                final String taskName = Lang.get("services.transporter.deployment.task.uninstall");
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                    try {
                        if (removeRequest.isLinux()) {
                            physicalLinuxTransporterDeploymentService.remove(removeRequest);
                        } else {
                            physicalWindowsTransporterDeploymentService.remove(removeRequest);
                        }
                    } catch (final Throwable t) {
                        alerter.error(t);
                    }
                });
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Nothing is refreshed for universal transporters, and the host is left untouched.
     */
    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
        // nothing to do
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost)
            throws TransporterServiceIntegrationException {
        // Detection is not tried first; this always delegates straight to injectKey with the same
        // arguments.
        return injectKey(th, proxyTransporterHost);
    }

    /**
     * Checks deployment info in the order Hyper-V, Proxmox, physical, Oracle RMAN, VME. Each
     * branch builds the platform-specific key request from discovery-item credentials, and a host
     * matching none of them gets null instead of an exception.
     */
    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost)
            throws TransporterServiceIntegrationException {
        try {
            if (th.getHypervDeploymentInfo() != null) {
                final HypervDiscoveryItem di = hypervTransporterHostService.getFirstDiscoveryItem(th);
                final DetectOrInjectWindowsTransporterKeyRequest injectRequest = new DetectOrInjectWindowsTransporterKeyRequest()
                        .setHost(th.getHost())
                        .setEntranceCredentials(new UsernamePasswordCredentials(di.getUsername(), di.getPassword()))
                        .setProxyTransporterHost(proxyTransporterHost);
                return windowsTransporterDeploymentService.injectKey(injectRequest);
            } else if (th.getProxmoxDeploymentInfo() != null) {
                final ProxmoxDiscoveryItem di = proxmoxTransporterHostService.getFirstDiscoveryItem(th);
                final EntranceCredentials credentials = getEntranceCredentials(di);
                // A null Proxmox SSH port falls back to 22, while a set value such as 2222 is
                // passed unchanged.
                final Integer sshPort = (di.getSshPort() == null) ? 22 : di.getSshPort();
                return proxmoxTransporterDeploymentService.injectKey(th, th.getHost(), credentials, false, sshPort,
                        proxyTransporterHost);
            } else if (th.getPhysicalDeploymentInfo() != null) {
                final PhysicalMachine pm = th.getPhysicalDeploymentInfo().getPhysicalMachine();
                final PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(th);

                // The host address comes from the physical machine rather than from th. Both LINUX
                // and AIX set the Linux flag, and the AIX flag is set only for AIX.
                final DetectOrInjectPhysicalTransporterKeyRequest injectRequest = new DetectOrInjectPhysicalTransporterKeyRequest()
                        .setHost(pm.getHostnameOrIp()).setEntranceCredentials(getEntranceCredentials(di))
                        .setSshPort(di.getSshPort()).setLinux(PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType())
                                || PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType()))
                        .setAix(PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType()))
                        .setProxyTransporterHost(proxyTransporterHost);
                if (injectRequest.isLinux()) {
                    return physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
                } else {
                    return physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
                }
            } else if (th.getOracleRmanDeploymentInfo() != null) {
                final OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(th);

                // The Oracle RMAN request sets only the host, credentials, port and Linux flag. It
                // does not set the AIX flag or pass proxyTransporterHost.
                final DetectOrInjectPhysicalTransporterKeyRequest injectRequest = new DetectOrInjectPhysicalTransporterKeyRequest()
                        .setHost(di.getHost()).setEntranceCredentials(getEntranceCredentials(di))
                        .setSshPort(di.getSshPort()).setLinux(OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType()));
                if (injectRequest.isLinux()) {
                    return physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
                } else {
                    return physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
                }
            } else if (th.getVmeDeploymentInfo() != null) {
                return vmeTransporterDeploymentService.injectKey(th);
            } else {
                return null;
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request)
            throws TransporterServiceIntegrationException {
        // On-host key detection is never supported for universal transporters and always throws.
        throw new FeatureNotSupportedException();
    }

    // Private
    private void refreshLinkedOracleRmanTransporter(final OracleRmanDiscoveryItem di) {
        // Starts an asynchronous discovery with MUST_UPGRADE_OUTDATED for each transporter linked
        // to the item, with no proxy. If one of the two caught exception types is thrown, the
        // remaining transporters in the loop are not processed.
        try {
            final List<TransporterHost> transporters = oracleRmanTransporterHostService.getTransportersByDi(di);
            for (final TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest().setTransporterHost(transporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                // With async and skip-on-lock-fail set, the event handler does not wait for the
                // discovery to finish.
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | OracleRmanTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Same pattern as the Oracle RMAN refresh, but every request also carries a proxy resolved
     * from the Hyper-V discovery item.
     */
    private void refreshLinkedHypervTransporter(final HypervDiscoveryItem di) {
        try {
            final List<TransporterHost> transporters = hypervTransporterHostService.getTransportersByDi(di);

            // The proxy is resolved once per discovery item and shared by every linked
            // transporter's request.
            TransporterHost proxyTransporterHost = HypervUtils.getProxyTransporter(gr, di);

            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest().setTransporterHost(transporter)
                        .setProxyTransporterHost(proxyTransporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | HypervTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Proxmox version of the refresh. It resolves one proxy per item through ProxmoxUtils and
     * requests an asynchronous outdated-upgrade discovery for each linked transporter.
     */
    private void refreshLinkedProxmoxTransporter(final ProxmoxDiscoveryItem di) {
        try {
            final List<TransporterHost> transporters = proxmoxTransporterHostService.getTransportersByDi(di);

            TransporterHost proxyTransporterHost = ProxmoxUtils.getProxyTransporter(gr, di);

            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest().setTransporterHost(transporter)
                        .setProxyTransporterHost(proxyTransporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | ProxmoxTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Physical version of the refresh. The proxy comes from PhysicalUtils, and only
     * TransporterServiceException and PhysicalTransporterHostServiceException are caught and
     * reported.
     */
    private void refreshLinkedPhysicalTransporter(final PhysicalDiscoveryItem di) {
        try {
            final List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(di);

            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest().setTransporterHost(transporter)
                        .setProxyTransporterHost(proxyTransporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | PhysicalTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Builds the Hyper-V uninstall request inside gr.read using a reattached copy of the host. The
     * request is declared final outside the lambda and filled in inside it, because locals
     * captured by a lambda must be effectively final.
     */
    private RemoveWindowsDeploymentInfoRequest createRemoveWindowsDeploymentInfoRequest(final TransporterHost th)
            throws Exception {
        final RemoveWindowsDeploymentInfoRequest request = new RemoveWindowsDeploymentInfoRequest();
        gr.read(() -> {
            final TransporterHost localTh = gr.reattach(th);
            // Only the first Hyper-V host of the deployment info is used; its address and its
            // discovery item's credentials go into the request.
            final HypervHost hypervHost = localTh.getHypervDeploymentInfo().getHypervHosts().get(0);
            HypervDiscoveryItem di = hypervHost.getDiscoveryItem();
            // Proxy resolution here goes through transporterDiscoveryService and receives th
            // rather than localTh.
            TransporterHost proxyTransporter = transporterDiscoveryService.getProxyTransporterFromDeploymentInfo(th);
            request.setHost(hypervHost.getHostNameOrIp()).setUsername(di.getUsername()).setPassword(di.getPassword())
                    .setProxyTransporterHost(proxyTransporter);
        });

        return request;
    }

    /**
     * Builds the Proxmox uninstall request from the first Proxmox host of the reattached
     * transporter: that host's address, its discovery item's credentials and SSH port, and a proxy
     * from ProxmoxUtils.
     */
    private RemoveProxmoxDeploymentInfoRequest createRemoveProxmoxDeploymentInfoRequest(final TransporterHost th)
            throws Exception {
        final RemoveProxmoxDeploymentInfoRequest request = new RemoveProxmoxDeploymentInfoRequest();
        gr.read(() -> {
            final TransporterHost localTh = gr.reattach(th);
            final ProxmoxHost proxmoxHost = localTh.getProxmoxDeploymentInfo().getProxmoxHosts().get(0);
            ProxmoxDiscoveryItem di = proxmoxHost.getDiscoveryItem();
            String host = proxmoxHost.getHostNameOrIp();
            EntranceCredentials entranceCredentials = getEntranceCredentials(di);
            Integer sshPort = di.getSshPort();
            TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
            request.setHost(host).setEntranceCredentials(entranceCredentials).setSshPort(sshPort)
                    .setProxyTransporterHost(proxyTransporter);
        });

        return request;
    }

    /**
     * Builds the uninstall request for a host with physical info, or else for Oracle RMAN linking.
     * In the Oracle branch the proxy stays null and isLinux is false, so removal uses the Windows
     * physical service.
     */
    private RemovePhysicalDeploymentInfoRequest createRemovePhysicalDeploymentInfoRequest(final TransporterHost th)
            throws Exception {
        final RemovePhysicalDeploymentInfoRequest request = new RemovePhysicalDeploymentInfoRequest();
        gr.read(() -> {
            final TransporterHost localTh = gr.reattach(th);
            final PhysicalMachine pm;
            EntranceCredentials entranceCredentials;
            Integer sshPort;
            final boolean isLinux;
            final String host;
            TransporterHost proxyTransporter = null;
            if (localTh.getPhysicalDeploymentInfo() != null) {
                pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                PhysicalDiscoveryItem di = pm.getDiscoveryItem();
                host = pm.getHostnameOrIp();
                entranceCredentials = getEntranceCredentials(di);
                sshPort = di.getSshPort();
                // In this removal path only the physical LINUX type sets the Linux flag.
                isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());
                proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            } else { // Oracle RMan linking
                final OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(localTh);
                host = di.getHost();
                entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
                sshPort = di.getSshPort();
                isLinux = false;
            }
            request.setHost(host).setEntranceCredentials(entranceCredentials).setSshPort(sshPort)
                    .setProxyTransporterHost(proxyTransporter).setLinux(isLinux);
        });

        return request;
    }

    /**
     * Overloads are picked by the static type of the discovery item. For physical items, the
     * credentials come from physicalDiscoveryItemService and are converted by CommonUtils.
     */
    private EntranceCredentials getEntranceCredentials(final PhysicalDiscoveryItem di) {
        return CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di));
    }

    /**
     * Oracle RMAN items use their OS username and password directly, with no lookup through a
     * service.
     */
    private EntranceCredentials getEntranceCredentials(final OracleRmanDiscoveryItem di) {
        return new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
    }

    /**
     * Proxmox credentials are obtained entirely from proxmoxDiscoveryItemService.
     */
    private EntranceCredentials getEntranceCredentials(final ProxmoxDiscoveryItem di) {
        return proxmoxDiscoveryItemService.getEntranceCredentials(di);
    }
}
