/*
 * Adapts the generic transporter integration contract to physical machines and Oracle RMAN hosts.
 * Deploy, upgrade, key detection and uninstall each read the host's discovery item, build a
 * request and pass it to either the Linux or the Windows deployment service. A transporter host
 * with physical deployment info is read through its physical discovery item, with credentials from
 * the discovery item service. Otherwise the first Oracle RMAN discovery item supplies the OS
 * username, password and SSH port. AIX takes the Linux path with an AIX flag. Upgrades exclusively
 * lock every linked discovery item and release them in a finally block, while uninstall is queued
 * as a background task.
 */
package com.company.product.hypervisors.physical.transporter.core.integration;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalLinuxTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalTransporterDeploymentServiceException;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalWindowsTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.deploy.core.InstallationDestroyedException;
import com.company.product.services.deploy.core.PackageDeploymentService;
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
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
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
 * A Spring component, so one instance is shared; no per-call state is kept in fields, and every
 * call builds its own request objects.
 */
@Component
public class PhysicalTransporterServiceIntegration extends AbstractTransporterServiceIntegration {
    /**
     * Receives deploy, upgrade, detect/inject and remove requests for hosts whose type is neither
     * Linux nor AIX.
     */
    @Autowired
    private PhysicalWindowsTransporterDeploymentService physicalWindowsTransporterDeploymentService;

    /**
     * Handles Linux and AIX targets; AIX reaches it with the aix flag set on the request.
     */
    @Autowired
    private PhysicalLinuxTransporterDeploymentService physicalLinuxTransporterDeploymentService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Resolves the physical discovery item behind a transporter host, checks whether deployment is
     * barred, and looks transporters up by hostname or by discovery item.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Used only by upgrade, to take and release exclusive locks on the host's discovery items.
     */
    @Autowired
    private LockService lockService;

    /**
     * Supplies the stored credentials of a physical discovery item, which getEntranceCredentials
     * converts.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Source of host data when the transporter host carries no physical deployment info.
     */
    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    /**
     * Deploy physical transport agent.
     * <p>
     * Outside production mode the deployment is emulated: progress is set to 100 and a generated key is returned.
     *
     * @param transporterHost      physical target host
     * @param progressListener     progress listener
     * @param proxyTransporterHost transporter host that will be used to deploy
     * @return deployment response
     */
    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // The emulation branch skips all remote work. Example: host id 42 yields the UTF-8 bytes
        // of "emu-pm-tr-key-42", and the result is DEPLOYED with a null third argument.
        if (!VersionService.isProductionMode()) {
            try {
                // A failure to set progress is wrapped, so callers only ever see
                // TransporterServiceIntegrationException from this method.
                transporterHostService.setProgress(transporterHost, 100);
            } catch (Throwable t) {
                throw new TransporterServiceIntegrationException(t);
            }
            byte[] key = ("emu-pm-tr-key-" + transporterHost.getId()).getBytes(StandardCharsets.UTF_8);
            return new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED, key, null);
        }

        try {
            PhysicalDiscoveryItem di;
            Integer sshPort;
            EntranceCredentials entranceCredentials;
            boolean isLinuxCore;
            boolean isAix = false;
            // Physical deployment info takes precedence; the Oracle RMAN branch runs whenever it
            // is null.
            if (transporterHost.getPhysicalDeploymentInfo() != null) {
                di = physicalTransporterHostService.getDiscoveryItem(transporterHost);
                entranceCredentials = getEntranceCredentials(di);
                sshPort = di.getSshPort();
                // AIX counts as Linux-core and goes to the Linux service, with the aix flag naming
                // the variant. Example: type AIX gives isAix true and isLinuxCore true, while type
                // WINDOWS gives both false.
                isAix = PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType());
                isLinuxCore = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType()) || isAix;
            } else {
                // Oracle RMAN hosts wrap the first item's OS username and password as plain
                // username/password credentials; isAix stays false because only LINUX is tested
                // here.
                OracleRmanDiscoveryItem di2 = oracleRmanTransporterHostService.getFirstDiscoveryItem(transporterHost);

                entranceCredentials = new UsernamePasswordCredentials(di2.getOsUsername(), di2.getOsPassword());
                sshPort = di2.getSshPort();
                isLinuxCore = OracleRmanDiscoveryItem.TYPE.LINUX.equals(di2.getType());
            }

            DeployPhysicalTransporterRequest deployRequest = new DeployPhysicalTransporterRequest()
                .setTransporterHost(transporterHost)
                .setProgressListener(progressListener)
                .setEntranceCredentials(entranceCredentials)
                .setProxyTransporterHost(proxyTransporterHost)
                .setSshPort(sshPort)
                .setAix(isAix);

            if (isLinuxCore) {
                return physicalLinuxTransporterDeploymentService.deploy(deployRequest);
            } else {
                return physicalWindowsTransporterDeploymentService.deploy(deployRequest);
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            // Every transporter host whose type attribute equals PHYSICAL is returned as a
            // candidate; no version comparison is made here.
            return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.PHYSICAL);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Physical discovery has no precondition here, so this check always passes.
        return true;
    }

    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // No preparation is needed, so an empty response is returned.
        return new PrepareForDiscoveryResponse();
    }

    @Override
    public boolean canStartUpgrade(final DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            // A barred deployment short-circuits the check, so the superclass check is not
            // consulted.
            return !physicalTransporterHostService.isDeploymentBarred(request.getTransporterHost())
                    && super.canStartUpgrade(request);
        } catch (Exception t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public boolean canStartRepair(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // Physical hosts are repairable only if the item exists, is not set to use an existing
            // agent, and is not LINUX. Example: a WINDOWS or AIX item with useExistingAgent null
            // returns true, because Boolean.TRUE.equals(null) is false.
            if (th.getPhysicalDeploymentInfo() != null) {
                PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(th);

                return di != null && !Boolean.TRUE.equals(di.getUseExistingAgent()) && !PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());
            } else if (th.getOracleRmanDeploymentInfo() == null) {
                return false;
            }

            OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(th);

            // Oracle RMAN hosts are repairable unless the first discovery item is absent or LINUX.
            return di != null && !OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType());
        } catch (Exception t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        // Holder array so the finally block sees whatever lock container was acquired; it stays
        // null when the method returns or fails before locking.
        LockContainer lockContainer[] = new LockContainer[]{null};

        try {
            // Works on a reattached copy of the request's host, and every later read uses th.
            TransporterHost th = gr.reattach(request.getTransporterHost());

            // Barred hosts return SKIPPED before any lock is requested, so the finally block has
            // nothing to release.
            if (physicalTransporterHostService.isDeploymentBarred(th)) {
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            ProgressListener pl = request.getProgressListener();
            // Holder array because the lambda below must assign the result, and a local captured
            // by a lambda must be effectively final.
            UpgradeTransporterResponse[] response = new UpgradeTransporterResponse[]{null};
            List<DiscoveryItem> discoveryItemsToLock = new ArrayList<>();

            // Both kinds of deployment info may be present, and items from each are locked, while
            // the upgrade itself reads only one branch below.
            if (th.getPhysicalDeploymentInfo() != null) {
                discoveryItemsToLock.add(physicalTransporterHostService.getDiscoveryItem(th));
            }
            if (th.getOracleRmanDeploymentInfo() != null) {
                discoveryItemsToLock.addAll(oracleRmanTransporterHostService.getDiscoveryItems(th));
            }

            final LockOwner owner = LockOwner.create(Lang.get("services.transporter.lock.upgrade"));
            final List<LockRequest> lockRequests = new ArrayList<>();

            for (DiscoveryItem discoveryItemToLock : discoveryItemsToLock) {
                // Each item gets an exclusive lock tagged UPGRADE_TRANSPORTER under one shared
                // owner, so all locks belong to the same upgrade.
                LockRequest lockRequest = LockRequest.exclusive(discoveryItemToLock, owner, true, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER);
                lockRequests.add(lockRequest);
            }

            // All lock requests go in one call, and the result is checked by
            // LockUtils.assertLocked before any remote work. Anything it throws is wrapped below,
            // and the container is still released in finally.
            lockContainer[0] = lockService.lock(lockRequests, null);
            LockUtils.assertLocked(lockContainer[0]);

            // The actual upgrade runs through runRepoAwareOperation with the same lock reason as
            // the locks taken above.
            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    PhysicalDiscoveryItem di;
                    Integer sshPort;
                    EntranceCredentials entranceCredentials;
                    boolean isLinuxCore;
                    boolean isAix = false;

                    if (th.getPhysicalDeploymentInfo() != null) {
                        di = physicalTransporterHostService.getDiscoveryItem(th);
                        entranceCredentials = getEntranceCredentials(di);
                        sshPort = di.getSshPort();
                        // Same selection as in deploy: AIX uses the Linux service with the aix
                        // flag set.
                        isLinuxCore = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType()) || PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType());
                        isAix = PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType());
                    } else {
                        OracleRmanDiscoveryItem di2 = oracleRmanTransporterHostService.getFirstDiscoveryItem(th);
                        entranceCredentials = new UsernamePasswordCredentials(di2.getOsUsername(), di2.getOsPassword());
                        sshPort = di2.getSshPort();
                        isLinuxCore = OracleRmanDiscoveryItem.TYPE.LINUX.equals(di2.getType());
                    }

                    // Unlike the deploy request, this one also carries the caller's repair flag
                    // and the proxy host from the request.
                    UpgradePhysicalTransporterRequest upgradeRequest = new UpgradePhysicalTransporterRequest()
                        .setTransporterHost(th)
                        .setProgressListener(pl)
                        .setEntranceCredentials(entranceCredentials)
                        .setSshPort(sshPort)
                        .setProxyTransporterHost(request.getProxyTransporterHost())
                        .setRepair(request.isRepair())
                        .setAix(isAix);

                    if (isLinuxCore) {
                        response[0] = physicalLinuxTransporterDeploymentService.upgrade(upgradeRequest);
                    } else {
                        response[0] = physicalWindowsTransporterDeploymentService.upgrade(upgradeRequest);
                    }

                    // Keep the stored transport key in sync with the key reported after the upgrade
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        String key = response[0].getKeyAsString();
                        // The key is written only when it is non-null and differs from the runtime
                        // key. Example: stored "k1" and reported "k2" triggers updateKey, while
                        // reported "k1" or null leaves it alone.
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (PhysicalTransporterDeploymentServiceException e) {
                    // Deployment errors are tolerated only for a non-repair upgrade in
                    // TRY_UPGRADE_OUTDATED mode; every other mode, and any repair, rethrows.
                    if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED || request.isRepair()) {
                        throw e;
                    }

                    // In the tolerated case the error is reported and the result becomes SKIPPED.
                    // It is marked installationDestroyed when an InstallationDestroyedException
                    // appears in the cause chain.
                    alerter.error(e);
                    response[0] = new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED)
                        .setInstallationDestroyed(InstallationDestroyedException.isInChain(e));
                }
            });

            return response[0];
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        } finally {
            // Locks are released whether the upgrade succeeded, was skipped or threw.
            if (lockContainer[0] != null) {
                lockService.unlock(lockContainer[0]);
            }
        }
    }

    /**
     * Nothing to do after a successful physical discovery.
     */
    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {

    }

    /**
     * No cleanup is performed for a failed physical discovery.
     */
    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {

    }

    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        // Only updates to physical discovery items trigger a refresh, and other item types are
        // ignored.
        if (event.getDi() instanceof PhysicalDiscoveryItem) {
            refreshLinkedPhysicalTransporter((PhysicalDiscoveryItem) event.getDi());
        }
    }

    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // Physical transporters have no power state here, so none are reported as powered on.
        return Collections.emptyList();
    }

    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        // Both powerOn and powerOff throw FeatureNotSupportedException for every host.
        throw new FeatureNotSupportedException("Physical transporter cannot be powered on");
    }

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Physical transporter cannot be powered off");
    }

    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            // Collects everything that still blocks removal; removal may continue only when this
            // list ends empty.
            List<Identifiable> blockingItems = new ArrayList<>();

            if (request.getTransporterHost().getPhysicalDeploymentInfo() != null) {
                PhysicalMachine physicalMachine = request.getTransporterHost().getPhysicalDeploymentInfo().getPhysicalMachine();

                if (physicalMachine != null) {
                    // The physical machine blocks unless its inventory vid is in the skipped list,
                    // and a null skipped list skips nothing.
                    String physicalMachineVid = InventoryTypeService.toVid(physicalMachine);

                    if (request.getSkippedVidList() == null || !request.getSkippedVidList().contains(physicalMachineVid)) {
                        blockingItems.add(physicalMachine);
                    }
                }
            }

            if (request.getTransporterHost().getOracleRmanDeploymentInfo() != null) {
                List<OracleRmanDiscoveryItem> discoveryItems = oracleRmanTransporterHostService.getDiscoveryItems(request.getTransporterHost());
                // Vids are mapped back to their items so that skipped vids remove the matching
                // item. Example: items A (vid a) and B (vid b) with skipped list [b] leave only A
                // blocking. If two items share a vid, the map keeps the last one, and only that
                // one is removed.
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

            // The second argument is null, and the flag is true exactly when nothing blocks.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // The remove request is built before queuing, so errors reading the host surface here,
            // wrapped, and no task is queued.
            RemovePhysicalDeploymentInfoRequest removeRequest = createRemovePhysicalDeploymentInfoRequest(th);
            String taskName = Lang.get("services.transporter.deployment.task.uninstall");

            // Uninstall runs later as a system task; its failures are only reported through the
            // alerter and never reach the caller.
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                try {
                    // isLinux on this request is true for AIX too, because the builder sets it
                    // from isUnixLike.
                    if (removeRequest.isLinux()) {
                        physicalLinuxTransporterDeploymentService.remove(removeRequest);
                    } else {
                        physicalWindowsTransporterDeploymentService.remove(removeRequest);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Nothing to refresh for physical transporters.
     */
    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {

    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            // Targets come from the stored host data; the proxy host is added afterwards, and
            // detectOnly is not set, unlike in detectTransporterKeyOnHost.
            DetectOrInjectPhysicalTransporterKeyRequest injectRequest = createDetectOrInjectPhysicalTransporterKeyRequest(th);
            injectRequest.setProxyTransporterHost(proxyTransporterHost);

            // Physical AIX hosts have isLinux false and isAix true, so both flags are checked to
            // route them to the Linux service.
            if (injectRequest.isLinux() || injectRequest.isAix()) {
                return physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
            } else {
                return physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // Returns null; this integration gives no response object for a plain inject.
        return null;
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
        try {
            // Built entirely from the caller's host, credentials, port and proxy, with detectOnly
            // set to true and the aix flag set only when the target OS is AIX.
            DetectOrInjectPhysicalTransporterKeyRequest injectRequest =
                new DetectOrInjectPhysicalTransporterKeyRequest().setHost(request.getHost())
                    .setEntranceCredentials(request.getEntranceCredentials()).setSshPort(request.getSshPort())
                    .setProxyTransporterHost(request.getProxyTransporterHost()).setDetectOnly(true)
                    .setAix(request.getTargetOs() == DetectTransporterKeyOnHostRequest.TARGET_OS.AIX);
            DetectOrInjectKeyResponse injectKeyResponse;

            // Linux and AIX share the Linux service; any other target OS throws
            // FeatureNotSupportedException, which is wrapped below.
            switch (request.getTargetOs()) {
            case LINUX:
            case AIX:
                injectKeyResponse = physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
                break;

            case WINDOWS:
                injectKeyResponse = physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
                break;

            default:
                throw new FeatureNotSupportedException();
            }

            // Only an ALREADY_EXIST result counts as present and carries the key back; any other
            // result reports absence with no key set.
            if (injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST)) {
                return new DetectTransporterKeyOnHostResponse().setPresentOnHost(true)
                    .setKey(injectKeyResponse.getKey());
            }

            return new DetectTransporterKeyOnHostResponse().setPresentOnHost(false);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public TransporterHost getVmAgentOnHost(String hostname) throws TransporterServiceIntegrationException {
        // Delegates directly, without wrapping any exception.
        return physicalTransporterHostService.getPhysicalTransporterByHost(hostname);
    }

    private void refreshLinkedPhysicalTransporter(PhysicalDiscoveryItem di) {
        try {
            // Each transporter linked to the updated item gets its own discovery request, and all
            // of them share the proxy transporter resolved for that item.
            List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(di);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                    .setTransporterHost(transporter)
                    .setProxyTransporterHost(proxyTransporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);

                // Asynchronously upgrade transporter;
                request.setAsync(true).setSkipOnLockFail(true);

                transporterService.discover(request);
            }
        } catch (TransporterServiceException | PhysicalTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    @SuppressWarnings("OverlyLongMethod")
    private RemovePhysicalDeploymentInfoRequest createRemovePhysicalDeploymentInfoRequest(TransporterHost th) throws Exception {
        // Created outside the callback so the lambda can fill it in place, and the method returns
        // whatever the callback set on it.
        RemovePhysicalDeploymentInfoRequest request = new RemovePhysicalDeploymentInfoRequest();

        gr.read(() -> {
            // Host data is read through a reattached copy inside the callback.
            TransporterHost localTh = gr.reattach(th);

            PackageDeploymentService.OS os;
            String host;
            EntranceCredentials entranceCredentials;
            Integer sshPort;
            boolean isUnixLike = false;
            TransporterHost proxyTransporter = null;

            if (localTh.getPhysicalDeploymentInfo() != null) {
                PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                PhysicalDiscoveryItem di = pm.getDiscoveryItem();

                host = pm.getHostnameOrIp();
                entranceCredentials = getEntranceCredentials(di);
                sshPort = di.getSshPort();

                // Physical types map one to one onto package OS values, and LINUX and AIX also set
                // isUnixLike. Any other type throws IllegalArgumentException, which callers wrap.
                switch (di.getType()) {
                    case WINDOWS:
                        os = PackageDeploymentService.OS.WINDOWS;
                        break;

                    case LINUX:
                        os = PackageDeploymentService.OS.LINUX;
                        isUnixLike = true;
                        break;

                    case AIX:
                        os = PackageDeploymentService.OS.AIX;
                        isUnixLike = true;
                        break;

                    default:
                        throw new IllegalArgumentException("Unsupported OS type: " + di.getType());
                }

                // Only physical hosts get a proxy transporter; for Oracle RMAN hosts it stays
                // null.
                proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            } else {
                OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(localTh);

                host = di.getHost();
                entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
                sshPort = di.getSshPort();

                // Oracle RMAN items accept only WINDOWS and LINUX here, and any other type throws.
                switch (di.getType()) {
                    case WINDOWS:
                        os = PackageDeploymentService.OS.WINDOWS;
                        break;

                    case LINUX:
                        os = PackageDeploymentService.OS.LINUX;
                        isUnixLike = true;
                        break;

                    default:
                        throw new IllegalArgumentException("Unsupported OS type: " + di.getType());
                }
            }

            // setLinux receives isUnixLike, so an AIX host is flagged Linux here while os still
            // says AIX.
            request.setHost(host).setEntranceCredentials(entranceCredentials).setSshPort(sshPort).setProxyTransporterHost(proxyTransporter)
                .setLinux(isUnixLike).setOs(os);
        });

        return request;
    }

    @SuppressWarnings("OverlyLongMethod")
    private DetectOrInjectPhysicalTransporterKeyRequest createDetectOrInjectPhysicalTransporterKeyRequest(TransporterHost th) throws Exception {
        DetectOrInjectPhysicalTransporterKeyRequest request = new DetectOrInjectPhysicalTransporterKeyRequest();

        // Same pattern as the remove builder: the request is filled in place inside the callback
        // from a reattached host.
        gr.read(() -> {
            TransporterHost localTh = gr.reattach(th);

            String host;
            EntranceCredentials entranceCredentials;
            Integer sshPort;
            boolean isLinux;
            boolean isAix = false;

            if (localTh.getPhysicalDeploymentInfo() != null) {
                PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                PhysicalDiscoveryItem di = pm.getDiscoveryItem();

                host = pm.getHostnameOrIp();
                entranceCredentials = getEntranceCredentials(di);
                sshPort = di.getSshPort();
                // isLinux and isAix are independent, so an AIX physical host has isLinux false and
                // isAix true. Oracle RMAN hosts never set isAix.
                isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());
                isAix = PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType());
            } else {
                // No proxy transporter or OS switch here: any non-LINUX Oracle RMAN type falls to
                // the Windows route in detectOrInjectKey, which sets the caller's proxy
                // afterwards.
                OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(localTh);

                host = di.getHost();
                entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
                sshPort = di.getSshPort();
                isLinux = OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType());
            }

            request.setHost(host).setEntranceCredentials(entranceCredentials).setSshPort(sshPort).setLinux(isLinux).setAix(isAix);
        });

        return request;
    }

    private EntranceCredentials getEntranceCredentials(final PhysicalDiscoveryItem di) {
        // Converts the item's stored credentials through CommonUtils into the EntranceCredentials
        // that every physical deployment request carries.
        return CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di));
    }
}
