/*
 * Wraps the tenant's plugin transporter service to probe transporter hosts, sort probe outcomes
 * into DISCOVER_RESULT values, cache liveness, stream log and repository-metadata archives into
 * zip files, and run commands or uploads on remote hosts. Most public methods reattach the host
 * entity through the resolver, convert it to a plugin host-info object (with or without
 * fingerprint, credential and proxy), call the plugin, log start and end, and wrap failures in
 * TransporterDiscoveryServiceException. Shared state is per tenant: a lazily built plugin service
 * and a map of alive statuses, both guarded by the static LOCK and both dropped by
 * handleTenantDisable so the next call rebuilds them. An instance-wide counter keeps generated
 * archive file names distinct.
 */
package com.company.product.services.transporter.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.services.transporter.discovery.dto.AliveStatus;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton, so every caller shares the per-tenant plugin services, the alive cache and the
 * file counter held in its fields.
 */
@Service
public class TransporterDiscoveryService {

    /**
     * Receives every l7info and l7error entry written here, and is also handed to each tenant's
     * plugin log service.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;
    /**
     * Used only as the second sink of the plugin log service built for each tenant.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private PluginService pluginService;
    /**
     * Reattaches host entities before their runtime, state and deployment info are read, and looks
     * up runtime info and hosts by uuid.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TransporterHostService transporterHostService;
    /**
     * Read only by isDuplicateTransporterUuidAllowed, on every call, so a changed setting applies
     * to the next discovery.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    /**
     * Tells discovery whether the journal service exists and runs on a host, and pings it for its
     * version.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Shared by both archive-name builders; incrementAndGet gives each generated file a distinct
     * suffix, so two collections for the same host into one directory produce names ending
     * "_1.zip" and "_2.zip" instead of overwriting. It is never reset during the instance's life.
     */
    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);

    /**
     * Interpreter for executeCommandLinux; the caller's argument array is passed to it unchanged.
     */
    private static final String BIN_SH = "/bin/sh";
    /**
     * Interpreter for executePowershellCommand and, through it, getEnvironmentalVariables.
     */
    private static final String POWERSHELL_EXE = "powershell.exe";

    /**
     * Outcome of discoverInstance and of the key-probe methods; OK is the one success value. Names
     * matching plugin connection errors come from toDiscoverResult, while DUPLICATE_TRANSPORTER,
     * UUID_CHANGED, CERTIFICATE_ABSENT and the DIRECT_CONNECT values are chosen by
     * discoverInstance's own checks.
     */
    public enum DISCOVER_RESULT {
        OK,
        OTHER,
        HOST_UNREACHABLE,
        CONNECTION_REFUSED,
        NO_RESPONSE,
        UUID_CHANGED,
        CERTIFICATE_ABSENT,
        DUPLICATE_TRANSPORTER, // currently transporter.uuid is duplicated between two transporters
        CERTIFICATE_CHANGED,
        CERTIFICATE_EXPIRED,
        CERTIFICATE_NOT_YET_VALID,
        CONNECTION_NOT_SECURE,
        CA_CERTIFICATE_ABSENT,
        DIRECT_CONNECT_UNSUPPORTED,
        DIRECT_CONNECT_UNSUPPORTED_FORADD,
        DIRECT_CONNECT_UNSUPPORTED_FOREDIT,
        CERTIFICATE_FORGED,
        CERTIFICATE_CHAIN_FORGED,
        IO_FILTER_PRE_SHARED_KEY_CHANGED,
        IO_FILTER_CERTIFICATE_EXPIRED_CHANGED,
        HOST_NO_ROUTE
    }

    /**
     * Static, so it is shared by all tenants; it guards get-or-create on the alive map and tenant
     * removal, and is held only for map access so slow probes never run under it.
     */
    private static final Object LOCK = new Object();

    /**
     * Gives each tenant its own TransporterService, taken from a fresh universal plugin instance
     * the first time that tenant calls get(); the plugin instance itself is not kept here.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
        @Override
        protected TransporterService initialValue() {
            try {
                // Plugin log output is routed to both alerters, so plugin messages reach the
                // transporter log and the dump log.
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin =
                        (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                                pluginLogService);
                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                // Creation failure becomes unchecked because initialValue cannot declare checked
                // exceptions; it surfaces at the caller's get(), where the callers' catch blocks
                // wrap it.
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }

    };

    // alive status per transporter id; a probe result is reused for 30 seconds
    private final TenantLocal<Map<Long, AliveStatus>> aliveCache = new TenantLocal<Map<Long, AliveStatus>>() {
        @Override
        protected Map<Long, AliveStatus> initialValue() {
            // Capacity 10 is only a sizing hint; entries are added per transporter id and this
            // class removes them only by dropping the whole tenant map.
            return new HashMap<>(10);
        }
    };

    /**
     * Drops the current tenant's alive map and plugin service together under LOCK, so
     * isTransporterAlive cannot insert into a map while it is being discarded; the next get() for
     * that tenant builds fresh values through initialValue.
     */
    public void handleTenantDisable() {
        synchronized (LOCK) {
            // Tenant comes from the calling context, so this must run inside the context of the
            // tenant being disabled.
            String tid = MultitenancyInfoService.getTenantIdentifier();
            aliveCache.remove(tid);
            pluginTransporterService.remove(tid);
        }
    }

    /**
     * Probes the host once with 5-second retry and timeout, then chooses a result: unavailable
     * responses map their plugin error, available ones go through duplicate-uuid, fingerprint,
     * uuid and proxy direct-connect checks, and only an OK result writes the probe data back to
     * the host. Progress goes to 40 before probing and 90 on the normal path; early returns stop
     * at 40. Any Throwable, including this method's own exceptions, is logged and rewrapped.
     */
    public DiscoverPhysicalTransporterResponse discoverInstance(DiscoverPhysicalTransporterRequest request) throws TransporterDiscoveryServiceException {
        try {
            ProgressListener pl = request.getProgressListener();
            // Reattached so runtime info, state info and proxy flag read below are loaded from the
            // current session.
            TransporterHost th = gr.reattach(request.getTransporterHost());
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.start",
                    th.getHost(),
                    th.getPort()
            );
            pl.report(40);

            // When the caller insists on a key but the host has none stored, the method returns
            // CONNECTION_NOT_SECURE without probing, logging success or reporting 90.
            if (th.getRuntimeInfo().getKey() == null && request.getUseKeyForTransporter()) {
                return new DiscoverPhysicalTransporterResponse().setResult(DISCOVER_RESULT.CONNECTION_NOT_SECURE);
            }
            // Uses the conversion that carries the stored fingerprint, unlike the TransporterHost
            // probe methods that use the no-fingerprint variant.
            TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, request.getProxyTransporterHost());

            // Both retry interval and timeout are 5000 ms here; the other probes in this class
            // take the builder's defaults.
            ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
                    ProbeTransporterRequest.builder().retryIntervalInMilliseconds(5000).timeoutInMilliseconds(5000).transporter(pluginTransporter).build());
            // A missing response becomes an exception that the catch below logs and wraps again.
            if (response == null) {
                throw new TransporterDiscoveryServiceException(Lang.get("common.plugin.no.result"));
            }

            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.response",
                    response
            );

            DISCOVER_RESULT result;
            TransporterHost existingTransporter = null;
            // Taken before branching so it is returned for both available and unavailable probes,
            // and used by the loopback check and error mapping.
            X509Certificate certificate = response.getCertificate();

            if (response.isAvailable()) {
                // Without a uuid neither the duplicate lookup nor the update below can run, so the
                // probe is treated as failed.
                if (response.getUuid() == null || response.getUuid().isEmpty()) {
                    throw new TransporterDiscoveryServiceException(
                            Lang.get("services.transporter.discovery.no.uuid"));
                }
                // When duplicates are allowed the lookup is skipped and thNew stays null, so the
                // duplicate branch can never be taken.
                TransporterHost thNew = isDuplicateTransporterUuidAllowed() ? null : transporterHostService.getByUuid(response.getUuid());
                // A host found under the same id is this host itself. Example: th has id 7; a
                // lookup returning id 7 continues to the checks, one returning id 9 yields
                // DUPLICATE_TRANSPORTER with host 9 returned, no update written and no
                // direct-connect check.
                if (thNew != null && !thNew.getId().equals(th.getId())) {
                    result = DISCOVER_RESULT.DUPLICATE_TRANSPORTER;
                    existingTransporter = thNew;
                } else {
                    // No stored key and no capability info ends discovery as HOST_UNREACHABLE,
                    // returning before progress 90 and the success log.
                    if (th.getRuntimeInfo().getKey() == null && response.getCapabilityInfo() == null) {
                        return new DiscoverPhysicalTransporterResponse().setResult(DISCOVER_RESULT.HOST_UNREACHABLE);
                    }
                    // Starts at OK; the checks below can only downgrade it.
                    result = DISCOVER_RESULT.OK;
                    // Exact string match, so only these two literal host values skip the
                    // fingerprint checks; any other address form of the same machine goes through
                    // them.
                    if (!"127.0.0.1".equals(th.getHost()) && !"localhost".equals(th.getHost())) {
                        // An available host without fingerprint is reported as CERTIFICATE_ABSENT
                        // and nothing is written back.
                        if (response.getFingerprint() == null || response.getFingerprint().isEmpty()) {
                            result = DISCOVER_RESULT.CERTIFICATE_ABSENT;
                        } else {
                            // All five conditions must hold. An empty stored fingerprint (first
                            // discovery), an explicit accept-all request, or a pending create or
                            // deploy lets a new fingerprint through as OK, and the update below
                            // then stores it.
                            if (!StringUtils.isEmpty(th.getRuntimeInfo().getFingerprint()) &&
                                    !response.getFingerprint().equals(th.getRuntimeInfo().getFingerprint()) &&
                                    !request.getAcceptAllCertificateForTransporter() &&
                                    !th.getStateInfo().getChangeStatus().createIsPending() &&
                                    !th.getStateInfo().getChangeStatus().deployIsPending())
                            {
                                result = DISCOVER_RESULT.CERTIFICATE_CHANGED;
                            } else if (th.getType() == TransporterHost.TYPE.VMAGENT) {
                                if (!StringUtils.isEmpty(th.getRuntimeInfo().getUuid()) &&
                                        !response.getUuid().equals(th.getRuntimeInfo().getUuid()) &&
                                        !th.getStateInfo().getChangeStatus().createIsPending() &&
                                        !th.getStateInfo().getChangeStatus().deployIsPending())
                                {
                                    result = DISCOVER_RESULT.UUID_CHANGED;
                                }
                            }
                        }
                    } else {
                        // Certificate is absent in case probing transporter by IP 127.0.0.1
                        if (certificate == null) {
                            // On loopback the only check is whether a certificate came back; with
                            // one present the result stays OK without any fingerprint comparison.
                            result = DISCOVER_RESULT.CERTIFICATE_ABSENT;
                        }
                    }

                    // Only an OK result persists data; the journal status is gathered first so its
                    // version is written in the same update.
                    if (result == DISCOVER_RESULT.OK) {
                        RealtimeReplicationJobService.CheckJournalStatusResponse checkJournalStatusResponse = realtimeReplicationJobService.isJournalServiceSupport(th);
                        // Stays empty when no journal service exists; otherwise starts from the
                        // stored version and is replaced only by a successful ping from a running
                        // service, so a failed ping keeps the stored value.
                        String journalServiceVersion = "";
                        if (checkJournalStatusResponse.isExist()) {
                            journalServiceVersion = th.getRuntimeInfo().getJournalServiceVersion();
                            if (checkJournalStatusResponse.isRunning()) {
                                // Pings with the fingerprint stored before this update, not the
                                // one just received.
                                PingResponse pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(), th.getRuntimeInfo().getFingerprintInBytes());
                                if (pingResponse.isSuccessful()) {
                                    journalServiceVersion = pingResponse.getVersion();
                                }
                            }
                        }

                        // Stores uuid, BIOS serial, versions, fingerprint, capability and journal
                        // info, and the certificate validity window converted to Joda DateTime;
                        // any failure here goes through the catch below.
                        transporterHostService.update(
                                th,
                                response.getUuid(),
                                response.getBiosSerialNumber(),
                                response.getVersion(),
                                response.getFingerprint(),
                                new DateTime(response.getCertificate().getNotBefore()),
                                new DateTime(response.getCertificate().getNotAfter()),
                                response.getCapabilityInfo(),
                                checkJournalStatusResponse.isExist(),
                                journalServiceVersion,
                                response.getResponseDetails(),
                                response.getJavaTransporterVersion());
                    }
                    // Runs after the classification and overrides whatever result was chosen, even
                    // after an update was written; a null proxy flag counts as false.
                    // Create-pending is tested before change-pending, so a host with both gets the
                    // FORADD result.
                    if (Boolean.TRUE.equals(th.getIsProxyTransporter()) && response.getCapabilityInfo() != null &&
                            !response.getCapabilityInfo().isDirectConnectSupport()) {
                        if (th.getStateInfo().getChangeStatus().createIsPending()) {
                            result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED_FORADD;
                        } else if (th.getStateInfo().getChangeStatus().changeIsPending()) {
                            result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED_FOREDIT;
                        } else {
                            result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED;
                        }
                    }
                }
            } else {
                // An unavailable response must carry an error to be classified; without one it
                // becomes an exception.
                if (response.getError() == null) {
                    throw new TransporterDiscoveryServiceException(
                            Lang.get("services.transporter.discovery.no.error"));
                }
                result = toDiscoverResult(response.getError(), certificate, response.getResponseDetails());
            }
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.succeeded",
                    result
            );
            pl.report(90);
            // existingTransporter is non-null only for DUPLICATE_TRANSPORTER; the certificate is
            // returned whatever the result.
            return new DiscoverPhysicalTransporterResponse().setResult(result).setExistingTransporter(existingTransporter).setCertificate(certificate);
        } catch (Throwable t) {
            alerter.l7error(
                    Options.prefixedBy(request.getTransporterHost()),
                    "services.transporter.discovery.failed",
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Key-based probe that never throws: a null response, or any Throwable after logging, gives
     * OTHER. Checks run in order: a plugin error is mapped first, even if the response is also
     * marked available; then a missing stored key with no capability info gives CONNECTION_REFUSED
     * (where discoverInstance returns HOST_UNREACHABLE); then availability decides between OK and
     * OTHER.
     */
    public DISCOVER_RESULT handleConnectionWithKey(TransporterHost th, TransporterHost proxyTransporterHost) {
        try {
            TransporterHostInfo pluginTransporterHost = PluginDtoHelperService.toPluginTypeWithProxy(th, proxyTransporterHost);
            ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
                    ProbeTransporterRequest.builder().transporter(pluginTransporterHost).build());
            if (response == null) {
                return DISCOVER_RESULT.OTHER;
            }
            if (response.getError() != null) {
                return toDiscoverResult(response.getError(), response.getCertificate(), response.getResponseDetails());
            }
            if (th.getRuntimeInfo().getKey() == null && response.getCapabilityInfo() == null) {
                return DISCOVER_RESULT.CONNECTION_REFUSED;
            }

            return response.isAvailable() ? DISCOVER_RESULT.OK : DISCOVER_RESULT.OTHER;
        } catch (Throwable t) {
            alerter.error(t);
        }
        return DISCOVER_RESULT.OTHER;
    }

    /**
     * Same order of checks as the TransporterHost overload, on an already converted host info,
     * with the key read from that object.
     */
    public DISCOVER_RESULT handleConnectionWithKey(TransporterHostInfo thi) {
        try {
            ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
                    ProbeTransporterRequest.builder().transporter(thi).build());
            if (response == null) {
                return DISCOVER_RESULT.OTHER;
            }
            if (response.getError() != null) {
                return toDiscoverResult(response.getError(), response.getCertificate(), response.getResponseDetails());
            }
            if (thi.getKey() == null && response.getCapabilityInfo() == null) {
                return DISCOVER_RESULT.CONNECTION_REFUSED;
            }

            return response.isAvailable() ? DISCOVER_RESULT.OK : DISCOVER_RESULT.OTHER;
        } catch (Throwable t) {
            alerter.error(t);
        }
        return DISCOVER_RESULT.OTHER;
    }

    /**
     * True only when another stored host with a different id reports the probed uuid; always false
     * when the setting allows duplicates. Probes with the no-fingerprint conversion, and plugin or
     * lookup exceptions propagate without wrapping.
     */
    public boolean checkDuplicateTransporter(TransporterHost th, TransporterHost proxyTransporterHost) throws GenericException, TransporterHostServiceException {
        if (isDuplicateTransporterUuidAllowed()) {
            return false;
        }

        TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeNoFingerprintWithProxy(th, proxyTransporterHost);
        ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder().transporter(pluginTransporter).build());
        TransporterHost thNew = transporterHostService.getByUuid(response.getUuid());
        return thNew != null && !thNew.getId().equals(th.getId());
    }

    /**
     * Each listed plugin error maps to the result of the same name, except RESPONSE_ABSENT, which
     * becomes NO_RESPONSE; the two IO filter errors and any value not listed fall to OTHER.
     * Callers check the error for null first, since switching on a null enum throws
     * NullPointerException.
     */
    private DISCOVER_RESULT toDiscoverResult(TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError, X509Certificate certificate, String responseDetails) {

        switch (transporterError) {
            case CERTIFICATE_EXPIRED:
                return DISCOVER_RESULT.CERTIFICATE_EXPIRED;
            case CERTIFICATE_NOT_YET_VALID:
                return DISCOVER_RESULT.CERTIFICATE_NOT_YET_VALID;
            case HOST_UNREACHABLE:
                return DISCOVER_RESULT.HOST_UNREACHABLE;
            case CONNECTION_REFUSED:
                return DISCOVER_RESULT.CONNECTION_REFUSED;
            case HOST_NO_ROUTE:
                return DISCOVER_RESULT.HOST_NO_ROUTE;
            case RESPONSE_ABSENT:
                return DISCOVER_RESULT.NO_RESPONSE;
            case CA_CERTIFICATE_ABSENT:
                return DISCOVER_RESULT.CA_CERTIFICATE_ABSENT;
            case CERTIFICATE_FORGED:
                return DISCOVER_RESULT.CERTIFICATE_FORGED;
            case CERTIFICATE_CHAIN_FORGED:
                return DISCOVER_RESULT.CERTIFICATE_CHAIN_FORGED;
            case CONNECTION_NOT_SECURE:
                return DISCOVER_RESULT.CONNECTION_NOT_SECURE;
            case CERTIFICATE_CHANGED:
                return DISCOVER_RESULT.CERTIFICATE_CHANGED;
            case IO_FILTER_PRE_SHARED_KEY_CHANGED:
            case IO_FILTER_CERTIFICATE_EXPIRED_CHANGED:
            default:
                return DISCOVER_RESULT.OTHER;
        }
    }

    /**
     * The caller supplies a builder already holding timeouts or retries; only the transporter is
     * set here, from the no-fingerprint conversion. The raw response is logged and returned
     * without interpretation, and any failure is logged by host name and wrapped.
     */
    public ProbeTransporterResponse probeTransporter(TransporterHost th,
                                                     TransporterHost proxyTransporterHost,
                                                     ProbeTransporterRequest.ProbeTransporterRequestBuilder requestBuilder
    ) throws TransporterDiscoveryServiceException {
        try {
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.probe.start",
                    th.getHost(),
                    th.getPort()
            );
            TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeNoFingerprintWithProxy(th, proxyTransporterHost);
            ProbeTransporterRequest probeTransporterRequest =
                    requestBuilder.transporter(pluginTransporter).build();
            ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
                    probeTransporterRequest);
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.probe.response",
                    response
            );
            return response;
        } catch (Throwable t) {
            alerter.l7error(
                    "services.transporter.discovery.probe.failed",
                    th.getHost(),
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }


    /**
     * Probes with a plain builder, so plugin defaults apply for timeouts and retries.
     */
    public ProbeTransporterResponse probeTransporter(TransporterHostInfo hostInfo) throws TransporterDiscoveryServiceException {
        return probeTransporter(hostInfo, ProbeTransporterRequest.builder());
    }


    /**
     * Works on an already converted host info, so log entries carry no host prefix; failure
     * handling matches the TransporterHost overload.
     */
    public ProbeTransporterResponse probeTransporter(TransporterHostInfo hostInfo, ProbeTransporterRequest.ProbeTransporterRequestBuilder requestBuilder) throws TransporterDiscoveryServiceException {
        try {
            alerter.l7info(
                    "services.transporter.discovery.probe.start",
                    hostInfo.getHost(),
                    hostInfo.getPort()
            );
            ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(requestBuilder.transporter(hostInfo).build());
            alerter.l7info(
                    "services.transporter.discovery.probe.response",
                    response
            );
            return response;
        } catch (Throwable t) {
            alerter.l7error(
                    "services.transporter.discovery.probe.failed",
                    hostInfo.getHost(),
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Same as the default probe except that the conversion carries the stored fingerprint, so the
     * plugin can compare it with what the host presents.
     */
    public ProbeTransporterResponse probeTransporterIncludeFingerprint(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterDiscoveryServiceException {
        try {
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.probe.start",
                    th.getHost(),
                    th.getPort()
            );
            TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, proxyTransporterHost);
            ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
                    ProbeTransporterRequest.builder().transporter(pluginTransporter).build()
            );
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.probe.response",
                    response
            );
            return response;
        } catch (Throwable t) {
            alerter.l7error(
                    "services.transporter.discovery.probe.failed",
                    th.getHost(),
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Two-level locking: LOCK only for get-or-create of the entry, then the entry's own lock while
     * probing, so different transporters probe in parallel and concurrent callers for one
     * transporter wait and reuse its result. A new entry starts as dead(null), so its first caller
     * probes.
     */
    public boolean isTransporterAlive(TransporterHost th, TransporterHost thProxy) throws TransporterDiscoveryServiceException {
        try {
            th = gr.reattach(th);
            thProxy = gr.reattach(thProxy);
            // A host that reattaches to null is reported dead without touching the cache.
            if (th == null) {
                return false;
            }
            AliveStatus result;
            synchronized (LOCK) {
                result = aliveCache.get().get(th.getId());
                if (result == null) {
                    aliveCache.get().put(th.getId(), result = AliveStatus.dead(null));
                }
            }
            synchronized (result.getLOCK()) {
                DateTime now = DatetimeUtils.getCurrentDatetime();
                // Probes when the entry is not ready or is 30 seconds old or more. Example: when
                // is 12:00:00; at 12:00:20 the cutoff 11:59:50 is before it, so the cache answers;
                // at exactly 12:00:30 the cutoff equals when, isBefore is false, and a probe runs.
                if (!result.isReady() || !now.minusSeconds(30).isBefore(result.getWhen())) {
                    alerter.l7info(
                            Options.prefixedBy(th),
                            "services.transporter.discovery.alive.start"
                    );
                    TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, thProxy);
                    ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
                            ProbeTransporterRequest.builder().transporter(pluginTransporter).build()
                    );
                    // Stamped after the probe returns, so the 30-second window counts from the end
                    // of the probe.
                    result.setWhen(DatetimeUtils.getCurrentDatetime());
                    // A null response counts as unavailable with no error recorded.
                    result.setAvailable(response != null && response.isAvailable());
                    result.setError(response != null ? response.getError() : null);
                    alerter.l7info(
                            Options.prefixedBy(th),
                            "services.transporter.discovery.alive.succeeded",
                            result.getAvailable(),
                            response
                    );
                } else {
                    alerter.l7info(
                            Options.prefixedBy(th),
                            "services.transporter.discovery.alive.cached",
                            result.getAvailable()
                    );
                }
                return result.getAvailable();
            }
        } catch (Throwable t) {
            // Wrapped without logging, unlike the other probe methods.
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Never probes; it only reads the entry isTransporterAlive wrote. Returns the stored error
     * only when the entry is ready, inside the same 30-second window and not available; a missing
     * host id, a missing entry, a stale entry or a live host all give null.
     */
    public TransporterConstants.TRANSPORTER_CONNECTION_ERROR getCachedConnectionError(TransporterHost th) {
        if (th == null || th.getId() == null) {
            return null;
        }
        AliveStatus result = null;
        synchronized (LOCK) {
            result = aliveCache.get().get(th.getId());
        }
        if (result == null) {
            return null;
        }
        synchronized (result.getLOCK()) {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Same freshness expression as isTransporterAlive, so both methods agree on when a
            // stored result still counts.
            boolean recent = result.isReady() && now.minusSeconds(30).isBefore(result.getWhen());
            return recent && !Boolean.TRUE.equals(result.getAvailable()) ? result.getError() : null;
        }
    }

    /**
     * Asks the transporter to check reachability of the given hosts and returns whether the
     * transporter itself answered together with per-host availability keyed by string, as the
     * plugin reports them. A null response is turned into an exception.
     */
    public Pair<Boolean, Map<String, AvailabilityInfo>> isTransporterAvailableFor(TransporterHost th, TransporterHost thProxy, List<HostInfo> hosts) throws TransporterDiscoveryServiceException {
        try {
            th = gr.reattach(th);
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.hosts.check.start",
                    hosts
            );
            TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, thProxy);
            ProbeHostsResponse response = pluginTransporterService.get()
                    .probeHosts(pluginTransporter, hosts);
            if (response == null) {
                throw new TransporterDiscoveryServiceException(Lang.get
                        ("common.plugin.no.result"));
            }
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.hosts.check.succeeded",
                    response.isTransporterAvailable(),
                    response.getAvailabilityInfo()
            );
            return new ImmutablePair<>(response.isTransporterAvailable(), response.getAvailabilityInfo());

        } catch (Throwable t) {
            alerter.l7error(
                    Options.prefixedBy(th),
                    "services.transporter.hosts.check.failed",
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Streams the plugin's log archive directly into a new zip under targetDir, with the stop
     * listener polled through a lambda and the optional Unix-time range passed through. Passive
     * direct-connect hosts are named by public IP, and active direct-connect hosts use the
     * internal IP as the proxy label.
     */
    public File collectTransporterLogs(TransporterHost th, File targetDir, StopListener stopListener, Long startDateUnixTime, Long endDateUnixTime) throws TransporterDiscoveryServiceException {
        File targetFile = null;
        try {
            th = gr.reattach(th);
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.log.collect.start",
                    th.getLocal()
            );
            targetFile = createTargetFileForLogs(th.getId(), th.isPassiveDirectConnect() ? th.getPublicIp() : th.getHost(), targetDir, th.getIsProxyTransporter(), th.isActiveDirectConnect() ? th.getInternalIp() : th.getHost());
            // Closing the stream before the success log makes the reported file length reflect all
            // written bytes.
            try (OutputStream stream = new FileOutputStream(targetFile)) {
                CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
                        PluginDtoHelperService.toPluginType(gr, th),
                        stream,
                        () -> stopListener != null && stopListener.isStopped(),
                        startDateUnixTime,
                        endDateUnixTime
                );
                alerter.l7info(
                        Options.prefixedBy(th),
                        "services.transporter.log.collect.request",
                        request.toString()
                );
                pluginTransporterService.get().collectTransporterLogs(request);
            }
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.log.collect.succeeded",
                    targetFile == null ? null : targetFile.getName(),
                    targetFile == null ? null : targetFile.length()
            );
            return targetFile;
        } catch (Throwable t) {
            // Removes the partial archive on any failure; it also accepts null when the failure
            // came before the file name was built.
            FileUtils.deleteQuietly(targetFile);
            alerter.l7error(
                    Options.prefixedBy(th),
                    "services.transporter.log.collect.failed",
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Variant for a host given only as plugin host info: it counts as proxy only if a stored host
     * is found through the runtime info with its uuid, and that host supplies the internal IP.
     * With no entity id, the fallback name gets a null id; no date range is sent.
     */
    public File collectTransporterLogs(TransporterHostInfo th, File targetDir, StopListener stopListener) throws TransporterDiscoveryServiceException {
        File targetFile = null;
        try {
            alerter.l7info(
                    "services.transporter.log.collect.start",
                    false
            );

            boolean isProxyTransporter = false;
            String internalIp = null;
            if (th.isProxyTransporter()) {
                RuntimeInfo runtimeInfo = gr.getByUuid(RuntimeInfo.class, th.getUuid());
                TransporterHost transporterHost = gr.getSingleByAttribute(TransporterHost.class, null, "runtimeInfo", runtimeInfo);
                isProxyTransporter = transporterHost != null;
                // Internal IP when the stored host is in active direct-connect mode, otherwise its
                // host address, and null when no stored host was found.
                internalIp = transporterHost != null ? transporterHost.isActiveDirectConnect() ? transporterHost.getInternalIp() : transporterHost.getHost() : null;
            }

            targetFile = createTargetFileForLogs(null, th.isPassiveDirectConnect() ? th.getPublicIP() : th.getHost(), targetDir, isProxyTransporter, internalIp);

            try (OutputStream stream = Files.newOutputStream(targetFile.toPath())) {
                CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
                        th,
                        stream,
                        () -> stopListener != null && stopListener.isStopped()
                );
                pluginTransporterService.get().collectTransporterLogs(request);
            }
            alerter.l7info(
                    "services.transporter.log.collect.succeeded",
                    targetFile == null ? null : targetFile.getName(),
                    targetFile == null ? null : targetFile.length()
            );
            return targetFile;
        } catch (Throwable t) {
            FileUtils.deleteQuietly(targetFile);
            alerter.l7error(
                    "services.transporter.log.collect.failed",
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Same stream-to-file pattern as log collection, named by host address only and with no proxy
     * or direct-connect variants.
     */
    public File collectTransporterRepositoryMetadata(TransporterHost th, File targetDir, StopListener stopListener) throws TransporterDiscoveryServiceException {
        File targetFile = null;
        try {
            th = gr.reattach(th);
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.repository.metadata.collect.start",
                    th.getLocal()
            );
            targetFile = createTargetFileForRepositoryMetadata(th.getId(), th.getHost(), targetDir);
            try (OutputStream stream = Files.newOutputStream(targetFile.toPath())) {
                CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
                        PluginDtoHelperService.toPluginType(gr, th),
                        stream,
                        () -> stopListener != null && stopListener.isStopped()
                );
                pluginTransporterService.get().collectTransporterRepositoryMetadata(request);
            }
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.repository.metadata.collect.succeeded",
                    targetFile == null ? null : targetFile.getName(),
                    targetFile == null ? null : targetFile.length()
            );
            return targetFile;
        } catch (Throwable t) {
            FileUtils.deleteQuietly(targetFile);
            alerter.l7error(
                    Options.prefixedBy(th),
                    "services.transporter.repository.metadata.collect.failed",
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Convenience overload that passes no workstation detection skip indicators.
     */
    public String collectHostInfo(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost) throws TransporterDiscoveryServiceException {
        return collectHostInfo(th, credential, proxyTransporterHost, null);
    }

    /**
     * Rejects private-key credentials before contacting the plugin, sends the skip indicators with
     * the credential-bearing host info, and returns the plugin's text unchanged.
     */
    public String collectHostInfo(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost, String workstationDetectionSkipIndicators) throws TransporterDiscoveryServiceException {
        try {
            th = gr.reattach(th);
            Instant start = Instant.now();
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.get.host.info.start",
                    th.getHost(),
                    th.getPort()
            );
            assertNotPrivateKey(credential);
            TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginTypeWithProxy(th, credential, proxyTransporterHost);
            transporterHostInfo.setWorkstationDetectionSkipIndicators(workstationDetectionSkipIndicators);
            String collectHostInfo = pluginTransporterService.get().collectHostInfo(transporterHostInfo);
            // Integer division truncates to whole seconds, so 2999 ms is logged as 2.
            long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.get.host.info.done",
                    th.getHost(),
                    th.getPort(),
                    timeElapsed
            );
            return collectHostInfo;
        } catch (Throwable t) {
            alerter.l7error(
                    "services.transporter.discovery.get.host.info.failed",
                    th.getHost(),
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Thin pass-through to the plugin; failures are wrapped without logging.
     */
    @SuppressWarnings("UnusedDeclaration")
    public CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest collectNasInfoRequest) throws TransporterDiscoveryServiceException {
        try {
            return pluginTransporterService.get().collectNasInfo(collectNasInfoRequest);
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Host name is turned into a file-name-safe form and normalized without a trailing separator.
     * If that leaves nothing, a proxy uses the internal IP template and others use the id plus a
     * random UUID. Otherwise a proxy name is cut to its first 25 characters, so a 30-character
     * name loses its last 5, before the internal IP is added; non-proxy names use the plain
     * template. The counter suffix and ".zip" always follow.
     */
    private File createTargetFileForLogs(Long transporterId, String hostname, File targetDir, boolean isProxyTransporter, String internalIp) {
        String name = null;
        if (hostname != null && !hostname.isEmpty()) {
            name = RenderingUtils.renderFilename(hostname, "");
            name = FilenameUtils.normalizeNoEndSeparator(name);
        }
        if (name == null || name.isEmpty()) {
            if (isProxyTransporter) {
                name = Lang.get("services.transporter.log.default.fname1", internalIp);
            } else {
                name = Lang.get("services.transporter.log.default.fname2", transporterId, UUID.randomUUID().toString());
            }
        } else {
            if (isProxyTransporter) {
                name = name.length() > 25 ? name.substring(0, 25) : name;
                name = Lang.get("services.transporter.log.default.fname3", name, internalIp);
            } else {
                name = Lang.get("services.transporter.log.default.fname1", name);
            }
        }

        return new File(targetDir, name + "_" + (FILE_COUNTER.incrementAndGet()) + ".zip");
    }

    /**
     * Same rendering and fallback rules as the log name, without proxy handling: an empty rendered
     * name uses the id plus a random UUID.
     */
    private File createTargetFileForRepositoryMetadata(Long transporterId, String hostname, File targetDir) {
        String name = null;
        if (hostname != null && !hostname.isEmpty()) {
            name = RenderingUtils.renderFilename(hostname, "");
            name = FilenameUtils.normalizeNoEndSeparator(name);
        }
        if (name == null || name.isEmpty()) {
            name = Lang.get("services.transporter.repository.metadata.default.fname2", transporterId, UUID.randomUUID().toString());
        } else {
            name = Lang.get("services.transporter.repository.metadata.default.fname1", name);
        }
        return new File(targetDir, name + "_" + (FILE_COUNTER.incrementAndGet()) + ".zip");
    }

    /**
     * Runs the given string through cmd.exe /C, so scriptPath may be a whole command line, as
     * downloadText and the folder methods pass. VM agents are targeted as AGENT, all else as
     * TRANSPORTER. Only GenericException is wrapped; the private-key rejection and conversion
     * errors are thrown before the try and are not.
     */
    public ExecuteCommandResponse executeCommand(TransporterHost th, Credential credential, String scriptPath, OutputStream outputStream, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
        assertNotPrivateKey(credential);

        // Chooses the proxy from deployment info, falling back to the host itself for passive
        // direct connect.
        TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);

        ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo,
                RtsUtils.convertUsername(credential.getUsername()), credential.getPassword(), "cmd.exe", new String[]{"/C", scriptPath}, outputStream,
                () -> stopListener != null && stopListener.isStopped(), th.isVmAgent() ? ExecuteCommandRequest.TARGET.AGENT :
                ExecuteCommandRequest.TARGET.TRANSPORTER);

        // Timeout is set after construction and passed as given, including null.
        request.setExecuteTimeout(executeTimeout);

        try {
            com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeCommand(request);

            // Plugin result enum is converted to this package's result type; the exit code is
            // copied as is.
            return new ExecuteCommandResponse(
                    DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()),
                    pluginResponse.getExitCode()
            );
        } catch (GenericException e) {
            throw new TransporterDiscoveryServiceException(e);
        }
    }

    /**
     * Same flow as executeCommand with PowerShell as interpreter, but it always targets
     * TRANSPORTER, even for VM agents.
     */
    public ExecuteCommandResponse executePowershellCommand(TransporterHost th, Credential credential, String scriptPath, OutputStream outputStream, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
        assertNotPrivateKey(credential);

        TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);

        ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo,
                RtsUtils.convertUsername(credential.getUsername()), credential.getPassword(), POWERSHELL_EXE, new String[]{"/C", scriptPath}, outputStream,
                () -> stopListener != null && stopListener.isStopped(), ExecuteCommandRequest.TARGET.TRANSPORTER);

        request.setExecuteTimeout(executeTimeout);

        try {
            com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeCommand(request);

            return new ExecuteCommandResponse(
                    DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()),
                    pluginResponse.getExitCode()
            );
        } catch (GenericException e) {
            throw new TransporterDiscoveryServiceException(e);
        }
    }

    /**
     * Builds the plugin indexing request from the caller's request; the stop lambda re-reads the
     * request's stop listener on every poll, so a listener attached later is still seen.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ExecuteCommandResponse executeFileIndexing(ExecuteFileIndexingCommandRequest request) throws TransporterDiscoveryServiceException {
        try {
            IndexFilesRequest indexFilesRequest = new IndexFilesRequest().setHostInfo(request.getTransporterHostInfo()).setFileIndexingTasks(request.getFileIndexingTasks())
                    .setListener(request.getListener()).setStopListener(() -> request.getStopListener() != null && request.getStopListener().isStopped());
            com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeFileIndexing(indexFilesRequest);
            return new ExecuteCommandResponse(
                    DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()),
                    pluginResponse.getExitCode()
            );
        } catch (GenericException e) {
            throw new TransporterDiscoveryServiceException(e);
        }
    }

    /**
     * Runs the caller's arguments through /bin/sh without adding any of its own; the target choice
     * and error wrapping match executeCommand.
     */
    public ExecuteCommandResponse executeCommandLinux(TransporterHost th, Credential credential, String[] arguments, OutputStream outputStream, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
        assertNotPrivateKey(credential);

        TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);

        ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo,
                RtsUtils.convertUsername(credential.getUsername()), credential.getPassword(), BIN_SH, arguments, outputStream,
                () -> stopListener != null && stopListener.isStopped(), th.isVmAgent() ? ExecuteCommandRequest.TARGET.AGENT :
                ExecuteCommandRequest.TARGET.TRANSPORTER);

        request.setExecuteTimeout(executeTimeout);

        try {
            com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeCommand(request);

            return new ExecuteCommandResponse(
                    DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()),
                    pluginResponse.getExitCode()
            );
        } catch (GenericException e) {
            throw new TransporterDiscoveryServiceException(e);
        }
    }

    /**
     * Streams sourceInputStream to targetPath on the transporter; unlike the command methods,
     * everything including the private-key check runs inside the try, so any Exception, that
     * rejection included, is wrapped.
     */
    public void uploadFile(TransporterHost th, Credential credential, InputStream sourceInputStream, String targetPath,
                           StopListener stopListener) throws TransporterDiscoveryServiceException {
        try {
            assertNotPrivateKey(credential);

            TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);

            UploadFileRequest request = new UploadFileRequest(transporterHostInfo,
                    targetPath,
                    sourceInputStream,
                    () -> stopListener != null && stopListener.isStopped(),
                    UploadFileRequest.TARGET.TRANSPORTER);
            pluginTransporterService.get().uploadFile(request);
        } catch (Exception e) {
            throw new TransporterDiscoveryServiceException(e);
        }
    }

    /**
     * Unchecked, so its effect depends on the caller: inside a try it is wrapped, before one it
     * reaches the caller unchanged.
     */
    private static void assertNotPrivateKey(Credential credential) {
        if (credential.isPrivateKey()) {
            throw new FeatureNotSupportedException("Private key is not supported");
        }
    }

    /**
     * Builds one PowerShell expression listing every name, e.g. PATH and TEMP give "${env:PATH},
     * ${env:TEMP}", runs it and splits the output on CRLF, one value per line. An empty names
     * array sends an empty command. Output is decoded with the platform default charset, and split
     * drops trailing empty strings.
     */
    public String[] getEnvironmentalVariables(TransporterHost transporterHost, Credential credential,
                                              String[] names, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("${env:").append(name).append("}");
        }
        String command = sb.toString();

        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = executePowershellCommand(transporterHost, credential,
                    command, scriptOutput, executeTimeout, stopListener);
            // A failed result becomes a localized exception carrying result and exit code.
            assertCommandSucceeded(response, "services.transporter.environmental.variables.failed");

            String paths = scriptOutput.toString();
            return paths.split("\\r\\n");

        } catch (TransporterDiscoveryServiceException e) {
            // Rethrown unchanged so the message built by assertCommandSucceeded is not wrapped a
            // second time.
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * A null response passes silently; only a response reporting failure throws, with the token
     * formatted using its result and exit code.
     */
    private static void assertCommandSucceeded(ExecuteCommandResponse response, String token) throws TransporterDiscoveryServiceException {
        if (response != null && response.isFailed()) {
            throw new TransporterDiscoveryServiceException(
                    Lang.get(token,
                            response.getResult(), response.getExitCode()));
        }
    }

    /**
     * Reads the file with TYPE through cmd.exe and returns all captured output as text in the
     * platform default charset; a failed result throws.
     */
    public String downloadText(TransporterHost transporterHost, Credential credential,
                               String filePath, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
        String command = "TYPE " + filePath;
        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = executeCommand(transporterHost, credential, command,
                    scriptOutput, executeTimeout, stopListener);

            assertCommandSucceeded(response, "services.transporter.download.text.failed");

            return scriptOutput.toString();

        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Result and exit code are not inspected; only exceptions thrown by executeCommand surface,
     * wrapped once more, so an MKDIR that reports failure returns normally.
     */
    public void createFolder(TransporterHost transporterHost, Credential credential,
                             String folderPath, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
        String command = "MKDIR \"" + folderPath + "\"";

        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            executeCommand(transporterHost, credential, command,
                    scriptOutput, executeTimeout, stopListener);
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }

    }

    /**
     * RMDIR with /S /Q removes the whole tree without prompting; as with createFolder, only
     * exceptions surface, not a failed result.
     */
    public void deleteFolder(TransporterHost transporterHost, Credential credential,
                             String folderPath, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
        String command = "RMDIR \"" + folderPath + "\" /S /Q ";

        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            executeCommand(transporterHost, credential, command,
                    scriptOutput, executeTimeout, stopListener);
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the setting as the master system, defaulting to false, on every call with no caching.
     */
    private boolean isDuplicateTransporterUuidAllowed() {
        return new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) settingsService.getBooleanValue("system.transporter.allow.duplicate.uuid", false);
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Same flow as collectHostInfo: private-key rejection, credential-bearing conversion with
     * proxy, one plugin call and elapsed time logged in whole seconds.
     */
    public CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHost th,
                                                             Credential credential,
                                                             TransporterHost proxyTransporterHost,
                                                             CollectFileLevelInfoRequest request) throws TransporterDiscoveryServiceException {
        try {
            th = gr.reattach(th);
            Instant start = Instant.now();
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.get.file.level.info.start",
                    th.getHost(),
                    th.getPort()
            );
            assertNotPrivateKey(credential);
            TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginTypeWithProxy(th, credential, proxyTransporterHost);
            CollectFileLevelInfoResponse response = pluginTransporterService.get().collectFileLevelInfo(transporterHostInfo, request);
            long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
            alerter.l7info(
                    Options.prefixedBy(th),
                    "services.transporter.discovery.get.file.level.info.done",
                    th.getHost(),
                    th.getPort(),
                    timeElapsed
            );
            return response;
        } catch (Throwable t) {
            alerter.l7error(
                    "services.transporter.discovery.get.file.level.info.failed",
                    th.getHost(),
                    Utils.getDescription(t)
            );
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Runs the entity's own lookup inside a read-only Spring transaction; exceptions propagate
     * unwrapped.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Transactional(readOnly = true)
    public TransporterHost getProxyTransporterFromDeploymentInfo(TransporterHost th) throws Exception {
        return th.getProxyTransporterFromDeploymentInfo(gr);
    }

    /**
     * Proxy comes from deployment info; when there is none and the host is in passive
     * direct-connect mode, the host acts as its own proxy. The credential goes into the converted
     * host info, and any failure is wrapped.
     */
    private TransporterHostInfo convertTransporterHostInfo(TransporterHost th, Credential credential) throws TransporterDiscoveryServiceException {
        try {
            TransporterHost transporterHostProxy = th.getProxyTransporterFromDeploymentInfo(gr);
            if (transporterHostProxy == null && th.isPassiveDirectConnect()) {
                transporterHostProxy = th;
            }
            return PluginDtoHelperService.toPluginTypeWithProxy(th, credential, transporterHostProxy);
        } catch (Exception e) {
            throw new TransporterDiscoveryServiceException(e);
        }
    }
}
