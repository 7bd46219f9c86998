/*
 * Discovers transporter hosts and keeps their state, alarms and installed version current. The
 * public entry points build a progress listener and hand off to doDiscovery. doDiscovery takes an
 * exclusive discovery lock, asks the host's integration to prepare, and probes the host. It then
 * upgrades or repairs the host when needed, probes it again after a successful install, turns the
 * outcome into alarms or alerts, and sets the host state. Transporters reached through a proxy
 * whose discovery holds the lock are parked in heldResumes, keyed by tenant and locked transporter
 * id. They are resumed once that lock is released. Transporters waiting for a proxy upgrade are
 * released only after doDiscovery has unlocked. The ping and pingWithKey methods probe without
 * locking and only report results.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.transporter.TransporterConstants.TRANSPORTER_CONNECTION_ERROR;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventErrorPvma1;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.InstallationDestroyedException;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn5;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn6;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.event.EventError119;
import com.company.product.services.transporter.core.event.EventError152;
import com.company.product.services.transporter.core.event.EventError175;
import com.company.product.services.transporter.core.event.EventError338;
import com.company.product.services.transporter.core.event.EventError339;
import com.company.product.services.transporter.core.event.EventError60;
import com.company.product.services.transporter.core.event.EventError62;
import com.company.product.services.transporter.core.event.EventError65;
import com.company.product.services.transporter.core.event.EventError66;
import com.company.product.services.transporter.core.event.EventError67;
import com.company.product.services.transporter.core.event.EventError68;
import com.company.product.services.transporter.core.event.EventError74;
import com.company.product.services.transporter.core.event.EventError88;
import com.company.product.services.transporter.core.event.EventNovpn5;
import com.company.product.services.transporter.core.event.EventNovpn51;
import com.company.product.services.transporter.core.event.EventNovpn52;
import com.company.product.services.transporter.core.event.EventRtr34;
import com.company.product.services.transporter.core.event.EventRtr35;
import com.company.product.services.transporter.core.event.EventRtr37;
import com.company.product.services.transporter.core.event.EventRtr38;
import com.company.product.services.transporter.core.event.NoVpn3;
import com.company.product.services.transporter.core.event.NoVpn4;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.event.TransporterDeployedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdateStartedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdatedEvent;
import com.company.product.services.transporter.core.exception.InsufficientPermissionsException;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.exception.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService.DISCOVER_RESULT;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.encryption.EncryptionUtils;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.company.product.constants.RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER;

/**
 * Contains methods for Discovery operations.
 *
 */
@Component
public class DiscoverTransporterOperation extends AbstractTransporterOperation {
    /**
     * Used only by setProgress, to move the progress of the start event created for a non-silent
     * discovery.
     */
    @Autowired
    private EventService eventService;

    /**
     * Probes hosts for the ping methods, runs the physical discovery for every type except the IO
     * filter daemon, and checks for duplicate transporters before a key is injected.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Called only on the master tenant with multitenancy enabled, after a discovery, to update the
     * tenants' local copies of the transporter.
     */
    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    /**
     * Supplies the minimum and maximum versions quoted in the outdated and too-new log lines.
     */
    @Autowired
    private TransporterVersionService transporterVersionService;

    /**
     * Its upgrade package version decides whether an outdated or force-upgraded transporter gets
     * an install at all. isOlderThanCurrentBuild compares that version with the installed one.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Handles the two paths specific to realtime replication: discovery of the VMware IO filter
     * daemon, and the journal service check that runs after a successful probe.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Read once per discovery for the repair attempt limit and cooldown, with defaults of 3 and
     * 3600.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Lock owner for doDeployAndDiscover. It is built once, when the class loads, from a localized
     * label.
     */
    private static final LockOwner LOCK_OWNER_DEPLOY = toLockOwner(
            Lang.get("services.transporter.lock.deployment"));
    /**
     * Lock owner shared by doDiscovery and checkVMAgentExistingOnHost. Both lock with
     * DISCOVER_TRANSPORTER, which is the reason isLockedByDiscovery looks for when deciding
     * whether to hold a resume.
     */
    private static final LockOwner LOCK_OWNER_DISCOVER = toLockOwner(
            Lang.get("services.transporter.lock.discovery"));

    /**
     * Runs a discovery without key injection. The full progress range of the listener goes to
     * doDiscovery, and the listener's start event is skipped when the request is silent.
     */
    public void discover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());
        doDiscovery(request, pl);
    }

    /**
     * Checks under the discovery lock whether a VM agent already runs on the host, and only then
     * discovers with key injection forced on. Held resumes for this transporter are sent in the
     * finally block whatever the outcome, including when the check finds an agent, fails to lock
     * or throws.
     */
    public void injectKeyAndDiscover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());

        try {
            // The check reports progress in the 5 to 30 span. Only a definite false goes on to
            // discovery: null means the lock was not obtained, and true means an existing agent
            // was already alarmed and the host marked inaccessible.
            Boolean result = checkVMAgentExistingOnHost(request.getTransporterHost(), request.getProxyTransporterHost(),
                    pl.withSpan(5, 30));
            if (result != null && !result) {
                doDiscovery(request, pl.withSpan(30, 100), true);
            }
        } finally {
            // Resume the transporters that waited for this discovery to end
            sendHeldResumes(request.getTransporterHost());
        }
    }

    /**
     * Deploys first and then discovers, sharing one progress listener whose event, if any, is
     * created here.
     */
    public void deployAndDiscover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());
        doDeployAndDiscover(request, pl);
    }

    /**
     * Public entry for the periodic sweep. Each outdated host found runs synchronously, one after
     * another.
     */
    public void discoverOutdatedTransporters() throws TransporterServiceException {
        doDiscoverOutdatedTransporters();
    }
    
    // Pings report a missing route as a refused connection
    private static TRANSPORTER_CONNECTION_ERROR forPing(TRANSPORTER_CONNECTION_ERROR error) {
        // Example: HOST_NO_ROUTE becomes CONNECTION_REFUSED, while CERTIFICATE_EXPIRED, or null
        // for no error, passes through unchanged.
        return error == TRANSPORTER_CONNECTION_ERROR.HOST_NO_ROUTE ? TRANSPORTER_CONNECTION_ERROR.CONNECTION_REFUSED : error;
    }

    /**
     * Maps the two forged-certificate results to a message key and any other result to null.
     * handleDiscoveryResponse calls it only for those two results, so the key it passes to
     * Lang.get is never null.
     */
    static String getCertificateVerificationReasonKey(final DISCOVER_RESULT errorCode) {
        String s;
        switch (errorCode) {
            case CERTIFICATE_FORGED:
                s = "services.transporter.reason.certificate.integrity.verification.failed";
                break;
            case CERTIFICATE_CHAIN_FORGED:
                s = "services.transporter.reason.ca.chain.verification.failed";
                break;
            default:
                s = null;
               
        }
        return s;
    }

    // True when the integration refuses a repair, or when the check fails with an error that may be swallowed
    private boolean isRepairBlockedByHost(final TransporterServiceIntegration integration, final TransporterHost th)
            throws TransporterServiceIntegrationException {
        // The check is inverted: a host whose integration allows a repair is not blocked. An
        // integration error that may be swallowed is logged and counts as blocked, so the repair
        // is skipped for this run instead of failing the whole discovery.
        try {
            return !integration.canStartRepair(th);
        } catch (TransporterServiceIntegrationException e) {
            if (TransporterRepairPolicy.mustNotBeSwallowed(e)) {
                throw e;
            }
            alerter.error(e);
            return true;
        }
    }

    // A destroyed installation marks the transporter as needing repair; a repair that never
    // touched the target gives its attempt back.
    private void settleRepairState(final TransporterHost th, final boolean repair, final boolean destroyed,
            final boolean targetUntouched) {
        // A destroyed installation wins over an untouched target: the host is flagged for repair
        // and the attempt is not given back. The warning is logged only when markRepairNeeded
        // reports true. Example: repair=true, destroyed=false, targetUntouched=true releases the
        // attempt, while repair=false with destroyed=false does nothing. Every Throwable is
        // swallowed because callers run this inside their own catch blocks, where a new exception
        // would replace the one being handled.
        try {
            if (destroyed) {
                if (transporterHostService.markRepairNeeded(th)) {
                    alerter.l7warn(Options.prefixedBy(th), "services.transporter.repair.needed",
                            th.getName(), th.getHost());
                }
            } else if (repair && targetUntouched) {
                transporterHostService.releaseRepairAttempt(th);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Failed repairs are logged and reported as skipped, unless the error must propagate
    private UpgradeTransporterResponse runUpgrade(final TransporterServiceIntegration integration,
            final UpgradeTransporterRequest upgradeRequest, final TransporterHost th, final boolean repair)
            throws TransporterServiceIntegrationException {
        try {
            // A response flagged noAction counts as an untouched target, so a repair that did
            // nothing returns its attempt.
            UpgradeTransporterResponse response = integration.upgrade(upgradeRequest);
            settleRepairState(th, repair, response.isInstallationDestroyed(), response.isNoAction());
            return response;
        } catch (Throwable t) {
            // The failure is settled before deciding whether to rethrow: the destroyed flag comes
            // from the exception chain, and the untouched flag from whether the error never
            // reached the host.
            settleRepairState(th, repair, InstallationDestroyedException.isInChain(t),
                    TransporterRepairPolicy.neverReachedTheHost(t));
            // Only repairs are swallowed. They come back as SKIPPED, which is never SUCCEEDED, so
            // doDiscovery does not probe again. The destroyed flag is kept on the response so the
            // caller's destroyedThisRun stays accurate. A plain upgrade always rethrows.
            if (repair && !TransporterRepairPolicy.mustNotBeSwallowed(t)) {
                boolean destroyed = InstallationDestroyedException.isInChain(t);
                alerter.l7warn(Options.prefixedBy(th), "services.transporter.repair.failed",
                        th.getName(), Utils.getDescription(t));
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED)
                        .setInstallationDestroyed(destroyed);
            }
            // Rethrowing the catch parameter compiles because it is never reassigned. Java then
            // lets it carry only TransporterServiceIntegrationException from upgrade, or unchecked
            // throwables.
            throw t;
        }
    }

    /**
     * Probes a host described only by its host info, with no stored transporter and no lock. Any
     * failure, including one from the probe itself, is logged and reported as OTHER, so this
     * overload never actually throws.
     */
    public PingTransporterResponse ping(TransporterHostInfo hostInfo, String masterPassword) throws TransporterServiceException {
        PingTransporterResponse result = new PingTransporterResponse();
        try {
            String key = null;
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(hostInfo);
            // A not-yet-valid certificate still counts as reachable: it falls through to the full
            // result and is flagged afterwards. Any other error returns only that error and the
            // host.
            if (response.getError() != null && response.getError() != TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {                
                PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error = DtoHelperService.convertTo(
                        PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, forPing(response.getError()));
                result.setError(error).setHost(hostInfo.getHost());
                
            } else {
                if (response.getError() == TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {
                    result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID);
                }
                // The key is derived from the probed uuid and the master password, then
                // hex-encoded. With no password the key stays null.
                if (!StringUtils.isEmpty(masterPassword)) {
                    byte[] keyInBytes = EncryptionUtils.generatePresharedKey(
                            response.getUuid(), masterPassword);
                    key = DeployUtils.encodeHex(keyInBytes);
                }
                result
                    .setUuid(response.getUuid())
                    .setFingerprint(response.getFingerprint())
                    .setMasterPassword(masterPassword)
                    .setKey(key)
                    .setHost(hostInfo.getHost())
                    .setCertificate(response.getCertificate())
                    .setVersion(response.getVersion())
                    .setOs(response.getCapabilityInfo() != null ? response.getCapabilityInfo().getOs() : null);
            }
        } catch (Throwable t) {
            alerter.error(t);
            result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
        }
        return result;
    }

    /**
     * Probes a transporter from the request, reusing the stored copy for an existing id. Both the
     * retries and the timeout come from the request, and the same timeout is used for reads and
     * writes. Any Throwable ends as OTHER, including one raised when an existing id cannot be read
     * back.
     */
    public PingTransporterResponse ping(final PingTransporterRequest request) throws TransporterServiceException {
        PingTransporterResponse result = new PingTransporterResponse();
        try {
            TransporterHost th = request.getTransporterHost();
            TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
            // An id that fails validation marks a host not yet stored. Then there is no stored
            // copy, no certificate comparison and no fallback to a stored key.
            boolean isNew = !ValidationUtils.isValidId(th.getId());
            TransporterHost originalTh = null;
            if (!isNew) {
                originalTh = gr.get(TransporterHost.class, th.getId());
                // An existing host sent without an address is probed at its stored address.
                if (th.getHost() == null) {
                    th.setHost(originalTh.getHost());
                }
            }
            String password = th.getRuntimeInfo().getPassword();
            String key = null;
            // The literal marker password means the password was not changed, so the stored one is
            // used to derive the key.
            if (!isNew && "$FAKE_PASSWORD$".equals(password)) {
                password = originalTh.getRuntimeInfo().getPassword();
            }

            ProbeTransporterRequest.ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder()
                    .retries(request.getRetries())
                    .timeoutInMilliseconds(request.getTimeoutInMilliseconds())
                    .writeTimeoutInMilliseconds(request.getTimeoutInMilliseconds());
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, proxyTransporterHost,
                    builder);
            if (response.getError() == null) {
                // The probed version is written into th's runtime info before isOutdated and
                // isTooNew read it, so both compare against what the host reports now.
                th.getRuntimeInfo().setVersion(response.getVersion());
                boolean isOutdated = th.isOutdated();
                boolean isTooNew = th.isTooNew();

                // Being outdated only adds an error to the response and keeps its other data.
                if (isOutdated) {
                    response.setError(TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE);
                }

                // Being too new replaces the whole response, which drops the uuid, fingerprint and
                // any OUT_OF_DATE error set just above.
                if (isTooNew) {
                    response = new ProbeTransporterResponse(TRANSPORTER_CONNECTION_ERROR.NEWER_VERSION);
                }

                if (response.isAvailable()) {
                    // We check that the certificate has not changed (if the user has not explicitly chosen to accept any certificate)
                    if (!(isNew || !request.isCheckState() || request.isAllowAnyCertificate() ||
                            StringUtils.isEmpty(originalTh.getRuntimeInfo().getFingerprint()) || response.getFingerprint().equals(originalTh.getRuntimeInfo().getFingerprint()))) {
                        response = new ProbeTransporterResponse(TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_CHANGED);
                    } else {
                        // Key precedence: a real new password derives a fresh key. Otherwise an
                        // existing host with no stored password keeps its stored key. In every
                        // other case the key is null.
                        if (!StringUtils.isEmpty(password) && !"$FAKE_PASSWORD$".equals(password)) {
                            byte[] keyInBytes = EncryptionUtils.generatePresharedKey(response.getUuid(), password);
                            key = DeployUtils.encodeHex(keyInBytes);
                        } else if (!isNew &&
                                StringUtils.isEmpty(originalTh.getRuntimeInfo().getPassword())) {
                            key = originalTh.getRuntimeInfo().getKey();
                        }
                        // The full result is returned only here. Its error may still be
                        // OUT_OF_DATE, since an outdated host that is available keeps that error.
                        return result
                                .setUuid(response.getUuid())
                                .setFingerprint(response.getFingerprint())
                                .setMasterPassword(!"$FAKE_PASSWORD$".equals(password) ? password : null)
                                .setKey(key)
                                .setHost(th.getHost())
                                .setCertificate(response.getCertificate())
                                .setVersion(response.getVersion())
                                .setOs(response.getCapabilityInfo() != null ? response.getCapabilityInfo().getOs() : null)
                                .setError(DtoHelperService.convertTo(
                                        PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, forPing(response.getError())));
                    }
                }
            }
            // Reached on a probe error, an unavailable response or a changed certificate. The
            // result then carries only the error, the host and any certificate the probe returned.
            PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error = DtoHelperService.convertTo(
                    PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, forPing(response.getError()));
            result.setError(error).setHost(th.getHost()).setCertificate(response.getCertificate());
        } catch (Throwable t) {
            alerter.error(t);
            result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
        }
        return result;
    }

    /**
     * Maps each discovery result onto the matching ping result. HOST_NO_ROUTE joins
     * CONNECTION_REFUSED, and any result without a case, such as DUPLICATE_TRANSPORTER or
     * UUID_CHANGED, becomes OTHER. The overload for host info uses the same mapping, so the two
     * switches must change together.
     */
    public PingWithKeyResponse pingWithKey(final PingTransporterWithKeyRequest request) {
        TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
        DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(request.getTransporterHost(),
                proxyTransporterHost);
        PingWithKeyResponse.RESULT result;
        switch (handleResult) {
            case CERTIFICATE_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_FORGED;
                break;
            case CERTIFICATE_CHAIN_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_CHAIN_FORGED;
                break;
            case OK:
                result = PingWithKeyResponse.RESULT.OK;
                break;
            case CONNECTION_NOT_SECURE:
                result = PingWithKeyResponse.RESULT.CONNECTION_NOT_SECURE;
                break;
            case CONNECTION_REFUSED:
            case HOST_NO_ROUTE:
                result = PingWithKeyResponse.RESULT.CONNECTION_REFUSED;
                break;
            case HOST_UNREACHABLE:
                result = PingWithKeyResponse.RESULT.HOST_UNREACHABLE;
                break;
            case CERTIFICATE_EXPIRED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_EXPIRED;
                break;
            case CERTIFICATE_NOT_YET_VALID:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID;
                break;
            case CA_CERTIFICATE_ABSENT:
                result = PingWithKeyResponse.RESULT.CA_CERTIFICATE_ABSENT;
                break;
            case NO_RESPONSE:
                result = PingWithKeyResponse.RESULT.NO_RESPONSE;
                break;
            case CERTIFICATE_CHANGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_CHANGED;
                break;
            default:
                result = PingWithKeyResponse.RESULT.OTHER;
                break;
        }
        return new PingWithKeyResponse(result);
    }

    /**
     * Same mapping as the request overload, for a host given only by its info and with no proxy.
     */
    public PingWithKeyResponse pingWithKey(final TransporterHostInfo thi) {
        DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(thi);
        PingWithKeyResponse.RESULT result;
        switch (handleResult) {
            case CERTIFICATE_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_FORGED;
                break;
            case CERTIFICATE_CHAIN_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_CHAIN_FORGED;
                break;
            case OK:
                result = PingWithKeyResponse.RESULT.OK;
                break;
            case CONNECTION_NOT_SECURE:
                result = PingWithKeyResponse.RESULT.CONNECTION_NOT_SECURE;
                break;
            case CONNECTION_REFUSED:
            case HOST_NO_ROUTE:
                result = PingWithKeyResponse.RESULT.CONNECTION_REFUSED;
                break;
            case HOST_UNREACHABLE:
                result = PingWithKeyResponse.RESULT.HOST_UNREACHABLE;
                break;
            case CERTIFICATE_EXPIRED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_EXPIRED;
                break;
            case CERTIFICATE_NOT_YET_VALID:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID;
                break;
            case CA_CERTIFICATE_ABSENT:
                result = PingWithKeyResponse.RESULT.CA_CERTIFICATE_ABSENT;
                break;
            case NO_RESPONSE:
                result = PingWithKeyResponse.RESULT.NO_RESPONSE;
                break;
            case CERTIFICATE_CHANGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_CHANGED;
                break;
            default:
                result = PingWithKeyResponse.RESULT.OTHER;
                break;
        }
        return new PingWithKeyResponse(result);
    }

    /**
     * Deploys the transporter and then discovers it. The deploy lock is held for the whole
     * sequence, including the nested doDiscovery, which takes the discovery lock itself.
     */
    private void doDeployAndDiscover(final DiscoverTransporterRequest request, final ProgressListener pl) throws TransporterServiceException {
        LockResult lock = null;
        TransporterHost th = gr.reattach(request.getTransporterHost());
        boolean silent = request.isSilent();
        try {
            // The host is taken again from gr.reattach once the lock is held, and every later step
            // uses that copy.
            lock = lockExclusively(th, LOCK_OWNER_DEPLOY, LOCK_REASON.DEPLOY_TRANSPORTER);
            th = gr.reattach(th);
            transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);
            TransporterServiceIntegration integration = getIntegration(th);
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            // Deployment gets 0 to 90 of the progress range and the discovery gets the remaining
            // 90 to 100.
            final DeployTransporterResponse deployResponse = integration.deploy(th, pl.withSpan(0, 90),
                    request.getProxyTransporterHost());
            // Throws FeatureNotSupportedException for any deploy result other than DEPLOYED or
            // ALREADY_EXIST. The catch below then uses that exception's message as the alarm
            // reason.
            createPostDeployEvent(th, silent, startTime, deployResponse);
            if (deployResponse.getKey() != null) {
                transporterHostService.updateKey(th, deployResponse.getKeyAsString());
            }
            // Marking the change as create pending makes the following doDiscovery treat the host
            // as new, both in its prepare request and in its alert titles.
            transporterHostService.setChangeStatus(th, StateInfo.CHANGE_STATUS.CREATE_PENDING);
            doDiscovery(request, pl.withSpan(90, 100));
        } catch (Throwable t) {
            // Failing to obtain the deploy lock with skipOnLockFail set ends quietly, with no
            // alarm and no state change. Without that flag the failure is alarmed and thrown, but
            // the state is left alone because no lock was held.
            if (lock == null && t instanceof LockServiceException) {
                if (request.isSkipOnLockFail()) {
                    return;
                }
            }
            // Passing repair=false means a destroyed installation still flags the host for repair,
            // but no repair attempt is given back.
            settleRepairState(th, false, InstallationDestroyedException.isInChain(t), false);

            try {
                // The alarm gets the short reason, and the alert attached to the host gets the
                // full description.
                Pair<String, String> alarmDescription = getAlarmDescription(t);
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(SOURCE.TRANSPORTER, new EventError119(th,
                        alarmDescription.getOne()).setTransient(silent));
                } else {
                    transporterHostService.attachAlert(th,
                        new Alert(0L, Lang.get("services.transporter.update.alert.title4"), alarmDescription.getTwo()));
                }
            } catch (TransporterHostServiceException e) {
                alerter.error(e);
            }
            if (lock != null) {
                try {
                    transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
                } catch (TransporterHostServiceException e) {
                    alerter.error(e);
                }
            }
            // Every failure that is not skipped reaches the caller wrapped. The finally block then
            // calls unlock with the possibly null lock.
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doDiscovery(final DiscoverTransporterRequest request, final ProgressListener pl)
            throws TransporterServiceException {

            // Plain discovery: a key is injected only if the request asks for it and the host has
            // no key yet.
            doDiscovery(request, pl, false);

    }

    /**
     * Runs one discovery of a transporter under its exclusive discovery lock. Along the way it may
     * inject a key, upgrade or repair the host, probe it again, and raise alarms. Each return
     * inside the try still passes through the finally block. The dependant releases at the end run
     * only when the try completes normally.
     */
    private void doDiscovery(final DiscoverTransporterRequest request, final ProgressListener pl, boolean injectKey)
            throws TransporterServiceException {
        // A null lock in the catch block tells a failure to lock apart from later failures, which
        // must set the state to INACCESSIBLE.
        LockResult lock = null;
        TransporterHost th = gr.reattach(request.getTransporterHost());
        TransporterHost proxyTransporter = null;
        // Both checks run before any lock or integration call. Here a host held back by an active
        // certificate-change alarm, or one with a pending direct connect, is left untouched.
        if (willStopCallToTransporter(th, request.isAcceptAllCertificateForTransporter())) {
            return;
        }

        if (th.getDirectConnectStatus() != null && th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.PENDING) {
            return;
        }

        // These flags come from the state read before locking. They select the prepare options
        // and, in the catch block, the title of the alert.
        StateInfo.CHANGE_STATUS changeStatus = th.getStateInfo().getChangeStatus();
        boolean hasChanges = changeStatus.hasChanges(); // We assume changes == add / edit
        boolean changeIsPending = changeStatus.changeIsPending();
        boolean isNew = changeStatus.createIsPending();
        boolean silent = request.isSilent();
        TransporterServiceIntegration integration = null;
        PrepareForDiscoveryResponse prepareResponse = null;
        // Acted on only after the finally block has released the lock. They are set at the end of
        // a successful run.
        boolean releaseWaitingTransporters = false;
        // Release of waiting transporters in the tenants
        boolean releaseTenantWaitingTransporters = false;
        // Set after locking, so the finally block checks the proxy only when this run locked and
        // the proxy was then outdated.
        boolean proxyWasOutdated = false;
        try {
            // The request's proxy, when given, takes precedence over the one recorded in the
            // deployment info.
            if (Objects.isNull(request.getProxyTransporterHost())){
                proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);
            } else {
                proxyTransporter = request.getProxyTransporterHost();
            }
            if (proxyTransporter != null) {
                proxyTransporter = gr.reattach(proxyTransporter);
                // A proxy that is the same endpoint as th does not count. Skipping here happens
                // before locking, so the finally block sends no held resumes and, with
                // proxyWasOutdated still false, checks no proxy.
                if (isReachedThroughAnother(th, proxyTransporter) && isLockedByDiscovery(proxyTransporter)) {
                    // The proxy's own discovery holds its lock right now - skip, and let the
                    // end of that discovery resume this transporter.
                    alerter.l7info(Options.prefixedBy(th), "services.transporter.refresh.skip1",
                            th.getName(), proxyTransporter.getName());
                    // A resume request is parked under the proxy, and the end of the proxy's
                    // discovery resumes it. Any other request is just marked as skipped.
                    if (request.isResumeAfterProxyUpgrade()) {
                        holdResumeUntilDiscoveryEnds(th, proxyTransporter);
                        return;
                    }
                    request.setSkippedByOtherRefresh(true);
                    return;
                }
            }
            integration = getIntegration(th);

            // The integration can veto the run before any lock is taken.
            if (!integration.canStartDiscovery(request)) {
                alerter.l7info(Options.prefixedBy(th), "services.transporter.refresh.skip", th.getName());
                return;
            }

            // Single dump line with every gating input
            alerter.l7info("services.transporter.discovery.start.dump", request.getInitiator(),
                    silent, changeStatus, request.isSkipOnLockFail(), String.valueOf(th));

            // The lock may fail with LockServiceException, which the catch turns into a skip or
            // hold when skipOnLockFail is set. Afterwards th is taken again from gr.reattach, and
            // later steps read that copy.
            lock = lockExclusively(th, LOCK_OWNER_DISCOVER, LOCK_REASON.DISCOVER_TRANSPORTER);
            th = gr.reattach(th);
            // Only a host outdated at this point can release the transporters waiting for its
            // upgrade, at the end of the run.
            boolean wasOutdated = th.isOutdated(); // before a same-run upgrade flips the version field
            // Captured under the lock, so the finally block can resume th if the proxy becomes
            // current while this run is going.
            proxyWasOutdated = isReachedThroughAnother(th, proxyTransporter) && proxyTransporter.isOutdated();
            transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);
            transporterService.refreshTransporterInfo(th);

            DateTime startTime = DatetimeUtils.getCurrentDatetime();

            pl.report(5);

            PrepareForDiscoveryRequest prepareRequest = new PrepareForDiscoveryRequest().setTransporterHost(th).setProgressListener(pl)
                    .setNew(isNew).setChangeIsPending(changeIsPending);
            // The prepare response is kept so that cleanupFailedDiscovery can undo the preparation
            // if the run fails.
            prepareResponse = integration.prepareForDiscovery(prepareRequest);

            th = gr.reattach(th);
            // injectKeyIfNotExist forces injection only for a host that still has no key. An
            // explicit injectKey argument of true is never turned off.
            if (request.isInjectKeyIfNotExist() && th.getRuntimeInfo().getKey() == null){
                injectKey = true;
            }
            // Injection runs only in production mode and only when no duplicate transporter is
            // found. The key is stored only when the integration reports it was actually injected.
            if (VersionService.isProductionMode() &&
                    injectKey && !(transporterDiscoveryService.checkDuplicateTransporter(th, proxyTransporter))) {
                DetectOrInjectKeyResponse injectKeyResponse = integration.injectKey(th, proxyTransporter);
                if (injectKeyResponse != null && injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED))
                    transporterHostService.updateKey(request.getTransporterHost(), injectKeyResponse.getKey());
                th = gr.reattach(th);
            }
            DiscoverPhysicalTransporterRequest discoverRequest =
                new DiscoverPhysicalTransporterRequest(th, pl, request.isUseKeyForTransporter(), request.isAcceptAllCertificateForTransporter());
            discoverRequest.setProxyTransporterHost(proxyTransporter);
            DiscoverPhysicalTransporterResponse response;

            // For the IO filter daemon this flag is true only when a non-empty version is recorded
            // and isIoFilterVersionLessThanConstantVersion returns false. It is passed to the
            // daemon discovery and, after a successful probe, counts the host as outdated.
            boolean isIoFilterNotSupportSSL = false;
            if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
                isIoFilterNotSupportSSL = th.getRuntimeInfo() != null && th.getRuntimeInfo().getVersion() != null
                        && !th.getRuntimeInfo().getVersion().isEmpty()
                        && !realtimeReplicationJobService.isIoFilterVersionLessThanConstantVersion(th.getRuntimeInfo().getVersion());

                response = realtimeReplicationJobService.discoverVmwareIoFilterDaemon(pl, th, isIoFilterNotSupportSSL);
            } else {
                response = transporterDiscoveryService.discoverInstance(discoverRequest);
            }

            // The request now carries the copy taken after the probe, and the rest of the run
            // works with that copy.
            th = gr.reattach(th);
            request.setTransporterHost(th);
            boolean probeSucceeded = response.getResult() == DISCOVER_RESULT.OK;
            boolean autoUpdateDisabled = th.isAutoUpdateDisabled();
            boolean forcedUpgradeNeeded = isForcedUpgradeNeeded(request, th, autoUpdateDisabled);
            // Both flags need a successful probe. Example: a probe returning NO_RESPONSE leaves
            // isOutdated and isTooNew false whatever version is stored, so that run can only
            // repair, never upgrade.
            boolean isOutdated = probeSucceeded && (forcedUpgradeNeeded || isIoFilterNotSupportSSL || th.isOutdated());
            boolean isTooNew = probeSucceeded && th.isTooNew();

            // A failed probe may lead to a repair, which runs through the ordinary upgrade path
            // within the attempt budget and cooldown of the repair policy.
            TransporterRepairPolicy repairPolicy = new TransporterRepairPolicy(
                    settingsService.getIntegerValue("system.transporter.repair.max.attempts", 3),
                    settingsService.getIntegerValue("system.transporter.repair.cooldown", 3600));
            // Only a failed probe can make the host a repair candidate, and the policy decides
            // from the result and the host.
            boolean repairCandidate = !probeSucceeded && repairPolicy.isCandidate(response.getResult(), th);
            // The host-side repair check only runs for repair candidates
            boolean needsRepair = repairCandidate
                    && repairPolicy.isEligible(response.getResult(), th, DatetimeUtils.getCurrentDatetime(),
                        isRepairBlockedByHost(integration, th));
            // The exhausted warning needs a candidate that was refused and a spent budget. A
            // candidate refused only by the cooldown or by the host logs nothing.
            if (repairCandidate && !needsRepair && repairPolicy.isBudgetSpent(th)) {
                // No further repair attempts will be made
                alerter.l7warn(Options.prefixedBy(th), "services.transporter.repair.exhausted",
                        th.getName(), th.getRepairInfo().getAttempts());
            }

            // Records whether this run destroyed the installation, so the repair flag is not
            // cleared below.
            boolean destroyedThisRun = false;
            // VMWARE_IO_FILTER_DAEMON does not need to be upgraded like normal one, so skip upgrade for it.
            if ((isOutdated || needsRepair) && !TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType()))  {
                // The outdated line is logged only for outdated hosts, not for repair-only runs.
                if (isOutdated) {
                    alerter.l7info(Options.prefixedBy(th), "services.transporter.update.outdated", th.getRuntimeInfo().getVersion(),
                            transporterVersionService.getTransporterMinimumVersion(), request.isForceUpgrade());
                }
                // Install only for a repair, a forced upgrade or an upgrade package newer than the installed build
                boolean installationRequired = needsRepair || forcedUpgradeNeeded ||
                        TransporterVersionService.isOlderThanCurrentBuild(th,
                                packageStorageService.getUpgradePackageVersion(th));
                // All gates must pass. mustWaitForProxyUpgrade is evaluated last, so its log line
                // appears only when every other condition already holds. Example: an outdated host
                // whose proxy is outdated and upgradable is not installed now; once the proxy
                // finishes, its discovery releases this host.
                if (installationRequired && VersionService.isProductionMode() &&
                        request.getUpgradeMode().upgradeIsPending() && !MultiTenantUtils.isAssignedTransporter(th) &&
                        integration.canStartUpgrade(request) && !mustWaitForProxyUpgrade(th, proxyTransporter)) {
                    // The repair attempt is recorded before the upgrade starts. runUpgrade gives
                    // it back if the target was never touched.
                    int attempt = 0;
                    if (needsRepair) {
                        attempt = transporterHostService.recordRepairAttempt(th);
                        alerter.l7info(Options.prefixedBy(th), "services.transporter.repair.start",
                                th.getName(), th.getHost(), attempt, repairPolicy.getMaxAttempts());
                    }
                    UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest().setTransporterHost(th)
                        .setProgressListener(pl).setUpgradeMode(request.getUpgradeMode()).setProxyTransporterHost(proxyTransporter)
                        .setRepair(needsRepair);

                    // A failed repair returns SKIPPED instead of throwing, so the discovery goes
                    // on to report the first probe's result.
                    UpgradeTransporterResponse upgradeResponse = runUpgrade(integration, upgradeRequest, th, needsRepair);
                    destroyedThisRun = upgradeResponse.isInstallationDestroyed();
                    // Logged when a repair was attempted but the integration reported no action on
                    // the host.
                    if (needsRepair && upgradeResponse.isNoAction()) {
                        alerter.l7info(Options.prefixedBy(th), "services.transporter.repair.skipped",
                                th.getName(), th.getHost());
                    }

                    // Only a successful install stores a new key and probes the host again.
                    // SKIPPED and any other result keep the first probe.
                    if (upgradeResponse.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        String key = upgradeResponse.getKeyAsString();
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                        
                        DiscoverPhysicalTransporterRequest discoverPhysicalTransporterRequest =
                        		new DiscoverPhysicalTransporterRequest(th, pl, request.isUseKeyForTransporter(),
                        				request.isAcceptAllCertificateForTransporter());
                        discoverPhysicalTransporterRequest.setProxyTransporterHost(upgradeRequest.getProxyTransporterHost());
                        // The second probe's response replaces the first, so alarms and the final
                        // state reflect the upgraded host.
                        response = transporterDiscoveryService.discoverInstance(discoverPhysicalTransporterRequest);
                        // take another discovery to check whether it needs an upgrade
                        th = gr.reattach(th);
                        probeSucceeded = response.getResult() == DISCOVER_RESULT.OK;
                        // Recomputed from th.isOutdated alone, without the forced-upgrade or
                        // IO-filter terms, so a successful forced upgrade no longer counts as
                        // outdated. isTooNew keeps its value from the first probe.
                        isOutdated = probeSucceeded && th.isOutdated();
                        // A failed rediscovery after an upgrade that did act on the host marks the
                        // installation as destroyed.
                        if (!probeSucceeded && !upgradeResponse.isNoAction()) {
                            // Passing destroyed=true flags the host as needing repair even when
                            // this run was a plain upgrade.
                            settleRepairState(th, needsRepair, true, false);
                            destroyedThisRun = true;
                        }
                    }
                }
            }

            // A successful probe clears the repair flag, unless this run destroyed the installation
            if (probeSucceeded && !destroyedThisRun) {
                // A failure to clear the repair flag is only logged, so a reachable host still
                // finishes discovery.
                try {
                    transporterHostService.clearRepairNeeded(th);
                } catch (TransporterHostServiceException e) {
                    alerter.error(e);
                }
            }

            // For the IO filter daemon, the maximum quoted is the first entry of the daemon
            // installer version list.
            if (isTooNew) {
                alerter.l7info(Options.prefixedBy(th), "services.transporter.update.too.new", th.getRuntimeInfo().getVersion(),
                        th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON
                                ? RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)
                                : transporterVersionService.getTransporterMaximumVersion());
            }

            // Progress reaches 100 before alarms and state are written.
            pl.report(100);

            // Turns the probe result and the outdated and too-new flags into one alarm or alert,
            // following the request's error target and silent flag.
            handleDiscoveryResponse(autoUpdateDisabled, th, request, response, isOutdated, isTooNew);
            // Success needs a reachable host that is neither outdated nor too new. Example: a
            // reachable but outdated host whose upgrade was not installed is not a success.
            boolean successfulUpdate = !isOutdated && !isTooNew && response.getResult() == DISCOVER_RESULT.OK;
            // Call post discovery hook
            if (successfulUpdate) {
                integration.handleSucceededDiscovery(th);
                // A host typed as physical whose reported version DeployUtils does not accept as
                // physical gets a warning and is retyped as universal.
                if (TransporterHost.TYPE.PHYSICAL.equals(th.getType()) && !DeployUtils.isPhysicalTransporter(
                        th.getRuntimeInfo().getVersion())) {
                    alerter.alarmWarning(SOURCE.TRANSPORTER, new EventError338(th));
                    transporterHostService.changeType(th, TransporterHost.TYPE.UNIVERSAL);
                }
            } else {
                // prepareResponse is cleared after cleanup, so the catch block does not clean up a
                // second time if a later step throws.
                cleanupFailedDiscovery(integration, prepareResponse, th);
                if (prepareResponse != null) {
                    prepareResponse = null;
                }
            }
            // These alarm classes are passed to setState along with the new state. Two more are
            // added when a manual update is available, or when the daemon is outdated.
            Class<? extends AbstractEvent>[] preserveAlarms = new Class[]{EventError67.class, EventError74.class, EventError338.class};
            if (hasManualUpdateAvailable(autoUpdateDisabled, th)) {
                preserveAlarms = Stream.concat(Arrays.stream(preserveAlarms), Stream.of(EventError240.class))
                    .toArray(Class[]::new);
            }

            if (isOutdated && TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
                preserveAlarms = Stream.concat(Arrays.stream(preserveAlarms), Stream.of(EventRtr37.class))
                        .toArray(Class[]::new);
            }

            // An outdated IO filter daemon still ends OK, because it is never upgraded on this
            // path. Any other unsuccessful run ends INACCESSIBLE. Example: a reachable, outdated
            // universal host becomes INACCESSIBLE and is flagged out of date.
            th = transporterHostService.setState(th, successfulUpdate ? Stateful.STATE.OK : isOutdated && TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType()) ?
                   Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE, preserveAlarms);
            transporterHostService.setIsOutOfDate(th, isOutdated);

            // upgrade the journal service
            if (response.getResult() == DISCOVER_RESULT.OK && th.getRuntimeInfo().isJournalServiceSupport()) {
                upgradeRealtimeReplicationJournalService(th, response.getCertificate(), silent);
            }

            if (successfulUpdate) {
                DateTime endTime = DatetimeUtils.getCurrentDatetime();
                // The duration counts from startTime, taken after locking, so time spent waiting
                // for the lock is not included.
                int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
                alerter.eventInfo(SOURCE.TRANSPORTER, new TransporterUpdatedEvent(th, secondsSpent).setTransient(silent));
            }

            // Discover tenant dependent transporters:
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                // The second argument is passed as true for every call from here.
                tenantTransporterDiscoverService.doUpdateLocalTransporters(th, true);
                // Transporters of the tenants that wait for this one are released after the run
                releaseTenantWaitingTransporters = successfulUpdate && wasOutdated
                        && !request.isTenantDependentsDiscoveredByCaller();
            }
            // Example: a host outdated at lock time that is now upgraded and reachable releases
            // the transporters behind it. The release is skipped when the caller has said it
            // discovers those dependants itself.
            releaseWaitingTransporters = successfulUpdate && wasOutdated && !request.isDependentsDiscoveredByCaller();
        } catch (Throwable t) {
            // Failure to obtain this run's own lock. A resume request is parked under th itself
            // when th is free or locked by a discovery, and that discovery's finally block sends
            // it. Under any other lock, such as a deploy, the resume is dropped.
            if (lock == null && t instanceof LockServiceException) {
                if (request.isSkipOnLockFail()) {
                    if (request.isResumeAfterProxyUpgrade()) {
                        // Hold the resume until the discovery holding the lock ends, so it is not lost
                        if (isFreeOrLockedByDiscovery(th)) {
                            holdResumeUntilDiscoveryEnds(th, th);
                        }
                        return;
                    }
                    request.setSkippedByOtherRefresh(true);
                    return;
                }
            }
            try {
                // An outdated host whose failure comes from package storage gets the out-of-date
                // alarm or alert and stays flagged out of date. It does not get the generic error.
                if (th != null && th.isOutdated() && Utils.getRootCause(t) instanceof PackageStorageException) {
                    if (request.getPreferredErrorTarget().isAlarm()) {
                        alerter.alarmError(SOURCE.TRANSPORTER, new EventError66(th).setTransient(silent));
                    } else {
                        transporterHostService.attachAlert(th, new Alert(0L, Lang.get(isNew
                                    ? "services.transporter.update.alert.title1"
                                    : hasChanges
                                        ? "services.transporter.update.alert.title2"
                                        : "services.transporter.update.alert.title3"),
                                Lang.get("services.transporter.update.alert.text6",
                                        th.getHost())));
                    }
                    transporterHostService.setIsOutOfDate(th, true);
                } else {
                    Pair<String, String> alarmDescription = getAlarmDescription(t);
                    if (request.getPreferredErrorTarget().isAlarm()) {
                        Throwable rootCause = Utils.getRootCause(t);
                        // Two deployment exit codes, for a non-empty mount folder and for
                        // insufficient space, raise the resource alarm with that code. Example: an
                        // exit code equal to NOT_ENOUGH_SPACE_EXIT_CODE raises EventError373
                        // carrying that code.
                        if (rootCause instanceof PackageDeploymentServiceException &&
                                ((((PackageDeploymentServiceException) rootCause).getExitCode()
                                        == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE)
                                        || (((PackageDeploymentServiceException) rootCause).getExitCode()
                                        == PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE))) {
                            alerter.alarmError(SOURCE.TRANSPORTER,
                                    new EventError373(th, ((PackageDeploymentServiceException) rootCause).getExitCode()));
                        } else if (rootCause.getMessage() != null && rootCause.getMessage()
                                        .toLowerCase().contains("transporter host resources are insufficient")) {
                            alerter.alarmError(SOURCE.TRANSPORTER,
                                    new EventError373(th, PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE));
                        } else {


                            // With a proxy in play, the alarm quotes a fixed reason instead of the
                            // exception's own. Without one, IO filter daemons get EventRtr35 and
                            // other types get EventError119.
                            boolean hasProxyTransporter = Objects.nonNull(proxyTransporter);
                            if(hasProxyTransporter) {
                                alerter.alarmError(SOURCE.TRANSPORTER, new EventError119(th,
                                        Lang.get("notification.error119.text.reason")).setTransient(silent));
                            } else {
                                if(th != null && TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
                                    alerter.alarmError(SOURCE.TRANSPORTER, new EventRtr35(th,
                                            alarmDescription.getOne()).setTransient(silent));
                                } else {
                                    alerter.alarmError(SOURCE.TRANSPORTER, new EventError119(th,
                                            alarmDescription.getOne()).setTransient(silent));
                                }
                            }
                        }
                    } else {
                        // Title precedence: a pending create uses title1, other pending changes
                        // use title2, and anything else uses title3. The flags are the ones read
                        // before locking.
                        transporterHostService.attachAlert(th,
                            new Alert(0L,
                                Lang.get(isNew
                                        ? "services.transporter.update.alert.title1"
                                        : hasChanges
                                        ? "services.transporter.update.alert.title2"
                                        : "services.transporter.update.alert.title3"),
                                alarmDescription.getTwo()));

                    }
                }
            } catch (TransporterHostServiceException e) {
                alerter.error(e);
            }

            // Does nothing when prepare never ran or was already cleaned up after a failed run.
            cleanupFailedDiscovery(integration, prepareResponse, th);
            // The state is changed only when this run held the lock, so a run that failed to lock
            // leaves the host to whoever owns it.
            if (lock != null){
                try {
                    transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
                } catch (TransporterHostServiceException e) {
                    alerter.error(e);
                }
            }
            // Every failure other than the skip and hold cases reaches the caller wrapped.
            throw new TransporterServiceException(t);
        } finally {
            // Unlocking comes first. A resumed transporter checks whether its proxy is locked by a
            // discovery, and if this lock were still held it would be parked again instead of
            // running.
            lockService.unlock(lock);
            // The proxy may have become current during this run - resume this transporter then
            if (proxyWasOutdated) {
                rediscoverIfProxyBecameCurrent(th, proxyTransporter);
            }
            // The lock is released - resume the transporters that waited for this discovery
            if (lock != null) {
                sendHeldResumes(th);
            }
        }

        // Release the transporters that wait for this one to be upgraded
        if (releaseWaitingTransporters) {
            discoverTransportersWaitingFor(th);
        }
        if (releaseTenantWaitingTransporters) {
            discoverTenantTransportersWaitingFor(th);
        }
    }

    /**
     * Resumes the discovery of {@code th} when its proxy is no longer outdated and {@code th}
     * still is. Runs from finally: must never throw.
     */
    void rediscoverIfProxyBecameCurrent(final TransporterHost th, final TransporterHost proxy) {
        // Both hosts are taken again, so their current versions are compared. Example: the proxy
        // is now current and th is still outdated, so a resume is requested. If either is null, or
        // th is already current, nothing happens.
        try {
            TransporterHost currentProxy = gr.reattach(proxy);
            if (currentProxy == null || currentProxy.isOutdated()) {
                return;
            }
            TransporterHost current = gr.reattach(th);
            if (current == null || !current.isOutdated()) {
                return;
            }
            alerter.l7info(Options.prefixedBy(current), "services.transporter.upgrade.proxy.ready",
                    current.getName(), currentProxy.getName());
            sendResume(current);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Requests an asynchronous discovery that upgrades {@code th} after its proxy was upgraded.
     */
    private void sendResume(final TransporterHost th) throws TransporterServiceException {
        // The resume flag routes a lock failure into the hold path of doDiscovery instead of a
        // plain skip. skipOnLockFail stops a busy lock from raising an alarm. The key and
        // certificate settings come from the transporter service, not from the original request.
        DiscoverTransporterRequest request = new DiscoverTransporterRequest().setTransporterHost(th)
                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
                .setResumeAfterProxyUpgrade(true);
        request.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        request.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
        request.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());
        transporterService.discover(request);
    }

    private boolean isLockedByDiscovery(final TransporterHost th) {
        // The status is read fresh on each call, so the answer can change between the check and
        // any action taken on it.
        return isLockedByDiscovery(lockService.getLockedStatus(th));
    }

    private static boolean isLockedByDiscovery(final LockedStatus lockedStatus) {
        // A deploy or any other lock reason does not count. Only DISCOVER_TRANSPORTER makes this
        // true.
        return lockedStatus.getLockReasons().stream()
                .anyMatch(reason -> reason == LOCK_REASON.DISCOVER_TRANSPORTER);
    }

    // True when the transporter holds no lock at all, or is locked by a discovery
    private boolean isFreeOrLockedByDiscovery(final TransporterHost th) {
        LockedStatus lockedStatus = lockService.getLockedStatus(th);
        // Example: a host locked exclusively for a deploy is neither free nor locked by a
        // discovery, so a resume for it is dropped instead of held.
        return (!lockedStatus.isShared() && !lockedStatus.isExclusive()) || isLockedByDiscovery(lockedStatus);
    }

    // Ids of transporters waiting for a resume, keyed by tenant and the locked transporter
    private final ConcurrentMap<String, Set<Long>> heldResumes = new ConcurrentHashMap<>();

    /**
     * Remembers that {@code th} should be resumed once the discovery of {@code locked} ends.
     */
    public void holdResumeUntilDiscoveryEnds(final TransporterHost th, final TransporterHost locked) {
        // compute adds the id atomically to the set for the locked transporter, and adding the
        // same id twice keeps one entry. The check afterwards covers a discovery that ended
        // between the caller's check and the insert: its finally block has already run, so the
        // held set is sent here instead. Failures are logged and never thrown.
        try {
            heldResumes.compute(heldResumesKey(locked), (key, ids) -> {
                Set<Long> result = ids != null ? ids : new HashSet<>();
                result.add(th.getId());
                return result;
            } );
            // The discovery may already have ended - then nobody else sends the held resumes
            if (!isLockedByDiscovery(locked)) {
                sendHeldResumes(locked);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Sends a resume for every transporter held for {@code proxy} that is still outdated or was never probed.
     */
    void sendHeldResumes(final TransporterHost proxy) {
        final Set<Long> held;
        try {
            // remove takes the whole set at once, so two concurrent callers never both resume the
            // same ids. A failure here loses nothing, because the entry stays in the map.
            held = heldResumes.remove(heldResumesKey(proxy));
        } catch (Throwable t) {
            alerter.error(t);
            return;
        }
        if (held == null) {
            return;
        }
        // Each id is read again, and one failing id is logged without stopping the rest.
        for (Long id : held) {
            try {
                TransporterHost th = gr.get(TransporterHost.class, id);
                // A transporter without a known version has never been probed
                boolean neverProbed = th != null && (th.getRuntimeInfo() == null
                        || th.getRuntimeInfo().getVersion() == null);
                // Example: a held transporter that a direct run has already upgraded is neither
                // outdated nor unprobed, so no resume is sent for it.
                if (th != null && (th.isOutdated() || neverProbed)) {
                    alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.proxy.ready",
                            th.getName(), proxy.getName());
                    sendResume(th);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private static String heldResumesKey(final TransporterHost proxy) {
        // Example: tenant t1 and proxy id 42 give the key t1/42. Keys include the tenant so that
        // ids from different tenants do not share an entry.
        return MultitenancyInfoService.getTenantIdentifierEvenIfEmpty() + "/" + proxy.getId();
    }

    /**
     * Same release as {@link #discoverTransportersWaitingFor}, run as system inside every enabled
     * tenant of {@code proxy} against the local copy of the proxy. A failure in one tenant does not
     * stop the others.
     */
    void discoverTenantTransportersWaitingFor(TransporterHost proxy) {
        // The tenant list and the master vid are both read before any tenant work. A failure in
        // either is logged and stops the whole release.
        final List<String> tenantUuids;
        // The local copies of the proxy link back to it through masterTenantVid
        final String masterVid;
        try {
            tenantUuids = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The unchecked cast to T is how ExecuteAndReturnClosure returns a value. The
                    // caller treats the result as a list of tenant uuids.
                    return (T) gr.reattach(proxy).getTenants().stream()
                            .map(Tenant::getUuid)
                            .collect(Collectors.toList());
                }
            });
            masterVid = InventoryTypeService.toVid(proxy);
        } catch (Throwable t) {
            alerter.error(t);
            return;
        }
        if (tenantUuids == null) {
            return;
        }
        for (String tenantUuid : tenantUuids) {
            try {
                // Disabled tenants are skipped without running anything in them.
                if (!MultitenancyInfoService.isEnabled(tenantUuid)) {
                    continue;
                }
                new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        // The local copy is found by its masterTenantVid attribute. A tenant with
                        // no such copy has no dependants to release.
                        TransporterHost localProxy = gr.getSingleByAttribute(
                                TransporterHost.class, null, "masterTenantVid", masterVid);
                        if (localProxy != null) {
                            discoverTransportersWaitingFor(localProxy);
                        }
                        return null;
                    }
                }.runAsSystem(tenantUuid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * True when {@code proxy} is a different endpoint than {@code th}: its host or port differs.
     */
    static boolean isReachedThroughAnother(final TransporterHost th, final TransporterHost proxy) {
        // Example: same host with port 443 against port 8443 gives true. The same host and port
        // gives false, so a transporter recorded as its own proxy is not treated as proxied. A
        // null proxy gives false.
        return proxy != null && (!Objects.equals(proxy.getHostBaseOnActiveDirectConnect(), th.getHostBaseOnActiveDirectConnect())
                || !Objects.equals(proxy.getPort(), th.getPort()));
    }

    /**
     * Logs and returns true when the upgrade of {@code th} must wait for its proxy to be upgraded first.
     */
    boolean mustWaitForProxyUpgrade(final TransporterHost th, final TransporterHost proxy)
            throws TransporterServiceIntegrationException {
        // Logs only when the upgrade really is held. The caller evaluates this last so the line is
        // not logged for hosts that would not be upgraded anyway.
        if (!isUpgradeHeldByProxy(th, proxy)) {
            return false;
        }
        alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.wait.proxy", th.getName(), proxy.getName());
        return true;
    }

    /**
     * True when {@code th} is reached through {@code proxy}, and the proxy is outdated and can be upgraded itself.
     */
    public boolean isUpgradeHeldByProxy(final TransporterHost th, final TransporterHost proxy)
            throws TransporterServiceIntegrationException{
        // Held only when the proxy is a different endpoint, still outdated after being taken
        // again, and its own integration would allow an upgrade for a bare request. A proxy that
        // cannot be upgraded does not block its dependants.
        if (!isReachedThroughAnother(th, proxy)) {
            return false;
        }
        TransporterHost current = gr.reattach(proxy);
        return current != null && current.isOutdated() && getIntegration(current)
                .canStartUpgrade(new DiscoverTransporterRequest().setTransporterHost(current));
    }

    /**
     * Resumes every outdated, unchanged and unassigned transporter that is reached through {@code proxy}.
     */
    void discoverTransportersWaitingFor(final TransporterHost proxy) {
        // Releases dependants after a proxy upgrade by scanning every transporter once.
        final Collection<TransporterHost> candidates;
        try {
            // A failure to load the list is logged and releases nothing.
            candidates = gr.getAllSortedByName(TransporterHost.class);
        } catch (Throwable t) {
            alerter.error(t);
            return;
        }
        for (TransporterHost candidate : candidates) {
            try {
                // The cheap filters run on the loaded copy first: not the proxy itself, no pending
                // changes, not assigned, and outdated.
                if (!Objects.equals(candidate.getId(), proxy.getId())
                        && !candidate.getStateInfo().getChangeStatus().hasChanges()
                        && !MultiTenantUtils.isAssignedTransporter(candidate)
                        && candidate.isOutdated()) {
                    // Only after the reattach is the proxy recorded in the deployment info
                    // confirmed to be this proxy and a different endpoint.
                    candidate = gr.reattach(candidate);
                    TransporterHost candidateProxy = candidate.getProxyTransporterFromDeploymentInfo(gr);
                    if (candidateProxy != null && Objects.equals(candidateProxy.getId(), proxy.getId())
                            && isReachedThroughAnother(candidate, candidateProxy)) {
                        alerter.l7info(Options.prefixedBy(candidate), "services.transporter.upgrade.proxy.ready",
                                candidate.getName(), proxy.getName());
                        sendResume(candidate);
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Checks the journal service on a reachable host and installs the newest version when it is
     * missing or unknown. The version is stored only after a successful ping. A failed ping raises
     * an alarm chosen by its error. Every error is logged and never thrown, so the discovery's
     * result is not affected.
     */
    private void upgradeRealtimeReplicationJournalService(TransporterHost th, X509Certificate certificate, boolean silent) {
        try {
            RealtimeReplicationJobService.CheckJournalStatusResponse checkJournalStatusResponse =
                    realtimeReplicationJobService.isJournalServiceInstalled(th);
            PingResponse pingResponse = null;
            RuntimeInfo runtimeInfo = th.getRuntimeInfo();
            // A running service with a known version is pinged first. A changed or expired
            // certificate leads to a restart and, if that succeeds, a second ping.
            if (checkJournalStatusResponse.isExist() && checkJournalStatusResponse.isRunning()) {
                // known journal service version installed
                if (runtimeInfo.getJournalServiceVersion() != null &&
                        VERSION_JOURNAL_SERVICE_INSTALLER.contains(runtimeInfo.getJournalServiceVersion())) {
                    // try ping it
                    pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(),
                            runtimeInfo.getFingerprintInBytes());
                    if (pingResponse != null && !pingResponse.isSuccessful() && (pingResponse.getError() ==
                            Constants.ERROR.CERTIFICATE_CHANGED || pingResponse.getError() == Constants.ERROR.CERTIFICATE_EXPIRED)) {
                        alerter.l7info("services.transporter.journal.service.certificate.changed", new Object[] { th.getName() });
                        // try start service again
                        if (realtimeReplicationJobService.restartJournalService(th)) {
                            pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(),
                                    runtimeInfo.getFingerprintInBytes());
                        }
                    }
                }
                // unknown, missing or not answering with a known version
                if (runtimeInfo.getJournalServiceVersion() == null || !VERSION_JOURNAL_SERVICE_INSTALLER.contains(runtimeInfo.getJournalServiceVersion())
                        || (pingResponse != null && !VERSION_JOURNAL_SERVICE_INSTALLER.contains(pingResponse.getVersion()))) {
                    // upgrade to the latest version
                    alerter.l7info("services.transporter.journal.service.updated", VERSION_JOURNAL_SERVICE_INSTALLER.get(0));
                    realtimeReplicationJobService.installNewJournalService(th, checkJournalStatusResponse);
                    pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(),
                            runtimeInfo.getFingerprintInBytes());
                }
            } else if (checkJournalStatusResponse.isExist() && !checkJournalStatusResponse.isRunning()) {
                // An installed service that is not running is reinstalled only when no version was
                // recorded, and then it is not pinged, so no version is stored this run. With a
                // recorded version it is left alone.
                if (runtimeInfo.getJournalServiceVersion() == null)
                    realtimeReplicationJobService.installNewJournalService(th, checkJournalStatusResponse);
                else {
                    alerter.l7info("services.transporter.journal.service.ignore.updated");
                    pingResponse = null;
                }
            }
            // Only a successful ping stores the version. Without any ping, nothing changes.
            if (pingResponse != null && pingResponse.isSuccessful()) {
                // on ping success store the version
                alerter.l7info("services.transporter.journal.service.updated.version", th.getName(), pingResponse.getVersion());
                transporterHostService.updateJournalServiceVersion(th, pingResponse.getVersion(), true);
            } else if (pingResponse != null && !pingResponse.isSuccessful()) {
                Constants.ERROR apiError = pingResponse.getError();
                AbstractEvent alarm = null;
                boolean isAlarmError = true;
                switch (apiError) {
                    case CERTIFICATE_CHANGED:
                        alarm = new EventError67(th);
                        break;
                    case CERTIFICATE_EXPIRED:
                        // An expired-certificate error with no probed certificate logs a warning
                        // instead of raising an alarm, since the alarm needs the expiry date.
                        if (certificate == null) {
                            alerter.l7warn(Options.prefixedBy(th), "services.transporter.journal.service.certificate.absent");
                        } else {
                            alarm = new EventError88(th, new DateTime(certificate.getNotAfter()));
                        }
                        break;
                    case AUTHENTICATION_FAILED:
                        alarm = new EventError68(th);
                        break;
                    case CONNECTION_REFUSED:
                        if (th.getType().equals(TransporterHost.TYPE.PHYSICAL)) {
                            alarm = new EventError62(th);
                        } else if (th.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
                            alarm = new EventRtr35(th, Lang.get("notification.rtr35.text.reason"));
                        } else {
                            alarm = new EventError119(th, Lang.get("notification.error119.text.reason"));
                        }
                        break;
                    case NO_RESPONSE:
                        if (th.getIsProxyTransporter()) {
                            alarm = new EventError60(th);
                        } else if (th.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
                            alarm = new EventRtr34(th);
                        } else {
                            alarm = new EventError62(th);
                        }
                        break;
                    // Errors not listed leave the alarm null, so nothing is raised for them.
                    default:
                        break;
                }
                // any ping failed add alarm
                if (alarm != null) {
                    if (isAlarmError) {
                        alerter.alarmError(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    } else {
                        alerter.alarmWarning(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void cleanupFailedDiscovery(final TransporterServiceIntegration integration, final PrepareForDiscoveryResponse prepareResponse, final TransporterHost th) {
        // A run that failed before prepare, or before an integration was found, has nothing to
        // clean up. Cleanup errors are logged so they do not hide the original failure.
        if(integration != null && prepareResponse != null) {
            try {
                CleanupFailedDiscoveryRequest cleanupRequest = new CleanupFailedDiscoveryRequest()
                    .setTransporterHost(th)
                    .setResponse(prepareResponse);
                integration.cleanupFailedDiscovery(cleanupRequest);
            } catch (TransporterServiceIntegrationException e) {
                alerter.error(e);
            }

        }
    }

    private void doDiscoverOutdatedTransporters() throws TransporterServiceException {
        try {
            // Asks each integration for its own candidates. Any failure in this sweep stops the
            // remaining hosts and is thrown wrapped.
            Collection<TransporterServiceIntegration> integrations = integrationLocatorService
                .getIntegrations(TransporterServiceIntegration.class).getIntegrations();
            for (TransporterServiceIntegration integration : integrations) {
                List<TransporterHost> transporterHosts = integration.getOutdatedTransportersCandidates();
                for (TransporterHost transporterHost : transporterHosts) {
                    // Hosts in the middle of a create or edit are left for that change to finish.
                    if (transporterHost.getStateInfo().getChangeStatus().hasChanges()) { // changes in progress
                        // (e.g. create, edit)
                        continue;
                    }
                    if (transporterHostService.isValidRuntimeInfo(transporterHost.getRuntimeInfo())) {
                        if (transporterHost.isOutdated()) {
                            TransporterHost proxyTransporter = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
                            // The proxy is discovered even when it is not outdated itself. Its own
                            // run decides whether to upgrade. A proxy shared by several outdated
                            // hosts is discovered once for each of them.
                            if (proxyTransporter != null) {
                                // the proxy is discovered before the transporter behind it
                                doDiscoverOutdatedProxyTransporter(proxyTransporter);
                            }
                            // By now the proxy run has finished, so mustWaitForProxyUpgrade sees
                            // the proxy's new version.
                            doDiscoverOutdatedTransporter(transporterHost);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    private void doDiscoverOutdatedTransporter(final TransporterHost transporterHost) {
        // Unlike the proxy request, this one goes straight to doDiscovery in the calling thread
        // and leaves the key and certificate flags at the request's defaults. Errors become
        // alarms, a busy lock skips quietly, and a failure is only logged so the sweep goes on.
        DiscoverTransporterRequest discoveryRequest = new DiscoverTransporterRequest().setTransporterHost(transporterHost)
            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
        discoveryRequest.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        discoveryRequest.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
        try {
            ProgressListener pl = createProgressListenerForDiscovery(discoveryRequest.getTransporterHost(), discoveryRequest.isSilent());
            doDiscovery(discoveryRequest, pl);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
    
    private void doDiscoverOutdatedProxyTransporter(final TransporterHost transporterHost) {
        try {
            // The proxy's run does not release its dependants itself, because the sweep discovers
            // each of them right after.
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
                    // the caller discovers the dependent transporters itself
                    .setDependentsDiscoveredByCaller(true);
            discoverRequest.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);

            discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
            discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());

            // Runs through the transporter service synchronously, so it finishes before the
            // dependant's discovery starts.
            transporterService.discover(discoverRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    private void createPostDeployEvent(TransporterHost transporterHost, boolean silent, DateTime startTime,
        DeployTransporterResponse deployResponse) {
        // Example: a start at 10:00:00 and an end at 10:00:45 record 45 seconds. Only DEPLOYED
        // carries the duration.
        DateTime endTime = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
        BasicEvent event;
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                event = new TransporterDeployedEvent(transporterHost, secondsSpent).setTransient(silent);
                break;
            case ALREADY_EXIST:
                event = new TransporterAddedEvent(transporterHost).setTransient(silent);
                break;
            default:
                // Any other deploy result aborts doDeployAndDiscover, which quotes this message as
                // the alarm reason.
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }
        alerter.eventInfo(SOURCE.TRANSPORTER, event);
    }

    boolean isForcedUpgradeNeeded(DiscoverTransporterRequest request, TransporterHost th, boolean autoUpdateDisabled) {
    	// A forced upgrade only applies when the upgrade package is newer than the installed build
        return request.isForceUpgrade() && !autoUpdateDisabled
                && TransporterVersionService.isOlderThanCurrentBuild(th, packageStorageService.getUpgradePackageVersion(th));
    }

    private boolean hasManualUpdateAvailable(boolean autoUpdateDisabled, TransporterHost th) {
        // Only a host with auto update disabled can have a manual update. AIX transporters and
        // hosts without runtime info never do.
        return autoUpdateDisabled
            && !th.isAixTransporter()
            && th.getRuntimeInfo() != null
            && TransporterVersionService.isOutdated(th.getRuntimeInfo().getVersion(), true);
    }

    /**
     * Picks one alarm, or none, in a fixed order: outdated, then manual update available, then too
     * new, and only then the probe result. A successful probe with none of the three matches no
     * case and raises nothing. Proxy transporters that cannot connect raise their alarm directly,
     * so it is raised even when the target is an alert and even for silent requests.
     */
    private void handleDiscoveryResponse(boolean autoUpdateDisabled, TransporterHost transporterHost,
        DiscoverTransporterRequest request, DiscoverPhysicalTransporterResponse response,
        boolean isOutdated, boolean isTooNew) throws EventServiceException {
        boolean hasChanges = transporterHost.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = transporterHost.getStateInfo().getChangeStatus().createIsPending();
        boolean silent = request.isSilent();
        AbstractEvent alarm = null;
        boolean isAlarmError = true;
        String alert = null;
        // The outdated text for the alert is set for every outdated host, even when the alarm is
        // replaced below.
        if (response.getResult() == DISCOVER_RESULT.OK && isOutdated) {
            if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
                alarm = new EventRtr37(transporterHost);
            } else {
                alarm = new EventError66(transporterHost);
            }
            alert = Lang.get("services.transporter.update.alert.text6", transporterHost.getHost());
            // Generic and VM agent hosts without an API upgrade get EventError373 when no password
            // is stored, and EventError240 otherwise. Other types get EventError240 only when auto
            // update is disabled.
            if (TransporterHost.TYPE.GENERIC.equals(transporterHost.getType())
                    || TransporterHost.TYPE.VMAGENT.equals(transporterHost.getType())) {
                if (!TransporterVersionService.supportsUpgradeViaApi(transporterHost)) {
                    if (StringUtils.isEmpty(transporterHost.getRuntimeInfo().getPassword())) {
                        alarm = new EventError373(transporterHost, (Integer) null);
                    } else {
                        alarm = new EventError240(transporterHost);
                    }
                }
            } else if (autoUpdateDisabled) {
                alarm = new EventError240(transporterHost);
            }
        } else if (response.getResult() == DISCOVER_RESULT.OK && hasManualUpdateAvailable(autoUpdateDisabled, transporterHost)) {
            alarm = new EventError240(transporterHost);
        } else if (response.getResult() == DISCOVER_RESULT.OK && isTooNew) {
            if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
                alarm = new EventRtr38(transporterHost);
            } else {
                alarm = new EventError175(transporterHost);
            }
        } else {
            switch (response.getResult()) {
                case CERTIFICATE_FORGED:
                case CERTIFICATE_CHAIN_FORGED:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get(getCertificateVerificationReasonKey(response.getResult())));
                    } else {
                        alarm = new NoVpn3(transporterHost, Lang.get(getCertificateVerificationReasonKey(response.getResult())));
                    }
                    break;
                case CONNECTION_NOT_SECURE:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.transporter.reason.pre.shared.key.missing"));
                    } else {
                        alarm = new NoVpn3(transporterHost, Lang.get("services.transporter.reason.pre.shared.key.missing"));
                    }
                    break;
                case CONNECTION_REFUSED:
                case HOST_NO_ROUTE:
                    if (transporterHost.getType().equals(TransporterHost.TYPE.PHYSICAL)) {
                        // Physical hosts tell a missing route, EventError339, from a refused
                        // connection, EventError62.
                        alarm = (response.getResult() == DISCOVER_RESULT.HOST_NO_ROUTE) ?
                                new EventError339(transporterHost, Lang.get("notification.error339.text.learn.more")) :
                                new EventError62(transporterHost);
                    } else if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        // For a VM agent, the reason depends on whether a key is already stored.
                        String reason = (transporterHost.getRuntimeInfo() != null && transporterHost.getRuntimeInfo().getKey() != null) ?
                                Lang.get("services.vm.agent.reason.host.unreachable") : Lang.get("notification.error119.text.reason");
                        alarm = new EventErrorPvma1(transporterHost, reason);
                    } else {
                        if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
                            alarm = new EventRtr35(transporterHost, Lang.get("notification.rtr35.text.reason"));
                        } else if (transporterHost.getIsProxyTransporter()) {
                            // An unlicensed proxy raises NoVpn4 and a licensed one raises NoVpn6.
                            // Each is raised only when no earlier event of that class exists or
                            // the earlier one was dismissed.
                            boolean isLicensed = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);
                            if (!isLicensed){
                                // An earlier event that is not dismissed suppresses a new one
                                Event lastEvent4Transporter = alerter.getLastEventFor(transporterHost, NoVpn4.class);
                                if (lastEvent4Transporter == null || (lastEvent4Transporter != null && lastEvent4Transporter.getDismissed())) {
                                    alerter.alarmError(SOURCE.TRANSPORTER, new NoVpn4(transporterHost, brandingResolver));
                                }
                            } else {
                                Event lastEvent4Transporter = alerter.getLastEventFor(transporterHost, NoVpn6.class);
                                if (lastEvent4Transporter == null || (lastEvent4Transporter != null && lastEvent4Transporter.getDismissed())) {
                                    alerter.alarmError(SOURCE.TRANSPORTER,
                                            new NoVpn6(transporterHost,
                                                    Lang.get("notification.novpn6.reason.active.transporter.disconnected",
                                                        transporterHost.getHost(),
                                                        String.valueOf(transporterHost.getPort()))));
                                }
                            }
                        } else {
                            if (response.getResult() == DISCOVER_RESULT.CONNECTION_REFUSED) {
                                alarm = new EventError119(transporterHost);
                            } else {
                                alarm = new EventError119(transporterHost, Lang.get("notification.error119.text.reason"));
                            }
                        }
                    }
                    break;
                case HOST_UNREACHABLE:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.reason.host.unreachable"));
                    } else {
                        alarm = new EventError68(transporterHost);
                    }
                    break;
                case CERTIFICATE_EXPIRED:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.certificate.expired"));
                    } else {
                        // The alarm quotes the certificate's expiry date, so this case reads the
                        // certificate the probe returned.
                        alarm = new EventError88(transporterHost,
                                new DateTime(response.getCertificate().getNotAfter()));
                    }
                    break;
                case CERTIFICATE_NOT_YET_VALID:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.not.yet.valid"));
                    } else {
                        // The not-yet-valid alarm quotes the certificate's start date.
                        alarm = new EventError152(transporterHost,
                                new DateTime(response.getCertificate().getNotBefore()));
                    }
                    break;
                case CA_CERTIFICATE_ABSENT:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.transporter.reason.ca.certificate.absent"));
                    } else {
                        alarm = new NoVpn3(transporterHost, Lang.get("services.transporter.reason.ca.certificate.absent"));
                    }
                    break;
                case NO_RESPONSE:
                    if (transporterHost.getIsProxyTransporter()) {
                        alarm = new EventError60(transporterHost);
                    } else if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.no.response.short"));
                    } else if (transporterHost.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
                        alarm = new EventRtr34(transporterHost);
                    } else {
                        alarm = new EventError62(transporterHost);
                    }
                    break;
                case CERTIFICATE_CHANGED:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.certificate.changed"));
                    } else {
                        alarm = new EventError67(transporterHost);
                    }
                    break;
                case DUPLICATE_TRANSPORTER:
                    // The alarm names the transporter that is already registered.
                    alarm = new EventError64(transporterHost, Lang.get("common.type.node"), response.getExistingTransporter());
                    break;
                case CERTIFICATE_ABSENT:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.certificate.absent"));
                    } else {
                        alarm = new EventError65(transporterHost);
                        alert = Lang.get("services.transporter.update.alert.text7", transporterHost.getHost());
                    }
                    break;
                // Only VM agents are alarmed for a changed id. Other types raise nothing.
                case UUID_CHANGED:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.id.changed"));
                    }
                    break;
                case IO_FILTER_CERTIFICATE_EXPIRED_CHANGED:
                    alarm = new EventRtrn5(transporterHost);
                    break;
                case IO_FILTER_PRE_SHARED_KEY_CHANGED:
                    alarm = new EventRtrn6(transporterHost);
                    break;
                case DIRECT_CONNECT_UNSUPPORTED:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.direct.connect.not.support"));
                    } else {
                        alarm = new EventNovpn5(transporterHost);
                    }
                    break;
                case DIRECT_CONNECT_UNSUPPORTED_FORADD:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.direct.connect.not.support"));
                    } else {
                        alarm = new EventNovpn51(transporterHost);
                    }
                    break;
                case DIRECT_CONNECT_UNSUPPORTED_FOREDIT:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.direct.connect.not.support"));
                    } else {
                        alarm = new EventNovpn52(transporterHost);
                    }
                    break;
                case OTHER:
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.transporter.reason.other"));
                    } else if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
                        alarm = new EventRtr35(transporterHost, Lang.get("services.transporter.reason.other"));
                    } else {
                        alarm = new EventError119(transporterHost, Lang.get("services.transporter.reason.other"));
                    }
                    break;
            }
        }

        try {
            // With the alarm target the alarm is raised even for silent requests, marked as
            // transient. With the alert target, silent requests attach nothing, and the alert
            // prefers the specific alert text over the alarm's description.
            if (request.getPreferredErrorTarget().isAlarm()) {
                if (alarm != null) {
                    if (isAlarmError) {
                        alerter.alarmError(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    } else {
                        alerter.alarmWarning(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    }
                }
            } else if (!silent && alarm != null) {
                transporterHostService.attachAlert(transporterHost, new Alert(0L,
                        Lang.get(isNew
                                ? "services.transporter.update.alert.title1"
                                : hasChanges
                                ? "services.transporter.update.alert.title2"
                                : "services.transporter.update.alert.title3"),
                        alert != null ? alert : alarm.getDescription()));
            }
        } catch (TransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Returns the short reason first and the full description second. The root cause type picks
     * the text. Example: an invalid-credentials cause gives reason1 wrapped in text2. Any unknown
     * cause quotes its own description inside text1.
     */
    private Pair<String, String> getAlarmDescription(Throwable t) {
        String reason;
        String fullDescription;
        Throwable rootCause = Utils.getRootCause(t);
        if (rootCause instanceof InvalidCredentialsException) {
            reason = Lang.get("services.transporter.update.alert.text2.reason1");
            fullDescription = Lang.get("services.transporter.update.alert.text2", reason);
        } else if (rootCause instanceof InsufficientPermissionsException) {
            reason = Lang.get("services.transporter.update.alert.text3.reason1");
            fullDescription = Lang.get("services.transporter.update.alert.text3", reason);
        } else if (rootCause instanceof TransporterVmPoweredOffException) {
            reason = Lang.get("services.transporter.update.alert.text4");
            fullDescription = reason;
        } else if (rootCause instanceof TransporterVmNoIpAddressException) {
            reason = Lang.get("services.transporter.update.alert.text5");
            fullDescription = reason;
        } else if (rootCause instanceof FeatureNotSupportedException) {
            reason = rootCause.getMessage();
            fullDescription = reason;
        } else {
            reason = Utils.getDescription(t);
            fullDescription = Lang.get("services.transporter.update.alert.text1", reason);
        }
        return new ImmutablePair<>(reason, fullDescription);
    }

    /**
     * A silent discovery creates no start event, and progress then updates only the host. Errors
     * raised while reporting progress are logged so they never abort the discovery.
     */
    private ProgressListener createProgressListenerForDiscovery(final TransporterHost transporterHost, final boolean isSilent) {
        final Event event = isSilent
            ? null
            : alerter.eventInfo(SOURCE.TRANSPORTER, new TransporterUpdateStartedEvent(transporterHost));

        return ProgressListener.create(progress -> {
            try {
                setProgress(transporterHost, event, progress);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    private void setProgress(TransporterHost transporterHost, Event event, int progress)
        throws EventServiceException, TransporterHostServiceException {
        // The event is moved only when one was created. The host's progress is always set.
        if (event != null) {
            eventService.updateProgressAndDescription(event, progress, null);
        }
        transporterHostService.setProgress(transporterHost, progress);
    }

    // Returns null if the lock was not obtained,
    // true if a VM agent already exists on the host,
    // false otherwise.
    private Boolean checkVMAgentExistingOnHost(TransporterHost th, TransporterHost proxyTransporterHost, ProgressListener pl) throws TransporterServiceException {
        // Returns null when the lock was not obtained, true when a VM agent already runs on the
        // host, and false otherwise.
        LockResult lock = null;
        try {
            // The UPDATING status is set before locking, so a host stays UPDATING even when the
            // lock fails and null is returned.
            transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);

            pl.report(5);
            lock = lockExclusively(th, LOCK_OWNER_DISCOVER, LOCK_REASON.DISCOVER_TRANSPORTER);

            // An existing agent gets a non-transient alarm and INACCESSIBLE state while the lock
            // is still held. The finally block releases the lock on every path.
            if (transporterService.checkVmAgentExistingOnHost(th.getHost(), proxyTransporterHost)) {
                AbstractEvent alarm = new EventError119(th, Lang.get("notification.error.vmagent.existed.text"));
                alerter.alarmError(SOURCE.TRANSPORTER, alarm.setTransient(false));
                transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
                return true;
            }

            pl.report(100);
        } catch (Throwable t) {
            // Only a failure to lock is turned into null. Every other error is thrown wrapped.
            if (lock == null && t instanceof LockServiceException) {
                return null;
            } else {
                throw new TransporterServiceException(t);
            }
        } finally {
            lockService.unlock(lock);
        }
        return false;
    }

    /**
     * Returns true when no more requests should be sent to the transporter because a certificate
     * change alarm is still active and not all certificates are accepted.
     */
    private boolean willStopCallToTransporter(TransporterHost th, boolean acceptAllCertificateForTransporter)
            throws TransporterServiceException {
        // Example: host state OK dismisses the last certificate-change alarm and allows the call.
        // With a non-OK state, the call is stopped only when certificates are not all accepted and
        // that alarm exists and is not dismissed.
        try {
            Event certificateChangeTransporterEvent = alerter.getLastEventFor(th, EventError67.class);
            if (th.getState() == Stateful.STATE.OK) { // If the transport status is OK then it is fine to dismiss the event:
                alerter.dismissAlarm(certificateChangeTransporterEvent);
                return false;
            }
            if (acceptAllCertificateForTransporter || certificateChangeTransporterEvent == null || certificateChangeTransporterEvent.getDismissed()) {
                return false;
            }
            alerter.l7info("services.transporter.stop.polling", th.getName());
            return true;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
