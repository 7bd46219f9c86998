package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;
import com.vmware.vim25.ClusterIoFilterInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Real-time replication keeps the changes of the replicated VMs in journals, kept by a journal
 * service on the transporter that runs next to the IO filter daemon of the ESX host of the
 * replica. This service manages that journal service (through commands on the transporter), talks
 * to it (a line protocol over TLS, the transporter certificate being pinned by its SHA-1
 * fingerprint, each request carrying the pre-shared key of the transporter) and discovers the IO
 * filter daemons.
 */
@Service
public class RealtimeReplicationJobService {

    /**
     * Whether the journal service is installed on a transporter and whether it runs.
     */
    public static class CheckJournalStatusResponse {
        private final boolean exist;
        private final boolean running;

        public CheckJournalStatusResponse(boolean exist, boolean running) {
            this.exist = exist;
            this.running = running;
        }

        public boolean isExist() {
            return exist;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * The journal of a replica that a job forgets, captured while the job object still targets the
     * replica, so that it can be removed once the job is saved.
     */
    public static class OrphanJournalCleanupTarget {
        private final Long transporterId;
        private final String replicaUuid;
        private final String jobName;

        public OrphanJournalCleanupTarget(Long transporterId, String replicaUuid, String jobName) {
            this.transporterId = transporterId;
            this.replicaUuid = replicaUuid;
            this.jobName = jobName;
        }

        public Long getTransporterId() {
            return transporterId;
        }

        public String getReplicaUuid() {
            return replicaUuid;
        }

        public String getJobName() {
            return jobName;
        }
    }

    static final String JOURNAL_SERVICE = "nkv-journal";
    static final String JOURNAL_INSTALLER = "/opt/examplevendor/transporter/journal/install-journal-service.sh";
    static final int JOURNAL_PORT = 9448;
    /**
     * IO filter daemons from this version on no longer accept the old plain connection.
     */
    static final String IO_FILTER_SSL_VERSION = "10.8.0";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private com.company.product.services.transporter.core.TransporterService transporterService;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    /**
     * Compares dotted versions number by number; a missing number counts as 0.
     */
    public boolean isIoFilterVersionLessThanConstantVersion(String version) {
        int[] left = parseVersion(version);
        int[] right = parseVersion(IO_FILTER_SSL_VERSION);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? left[i] : 0;
            int r = i < right.length ? right[i] : 0;
            if (l != r) {
                return l < r;
            }
        }
        return false;
    }

    private static int[] parseVersion(String version) {
        if (version == null || version.isBlank()) {
            return new int[0];
        }
        return Arrays.stream(version.trim().split("[.\\-]"))
                .mapToInt(part -> {
                    String digits = part.replaceAll("\\D.*$", "");
                    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
                }).toArray();
    }

    /**
     * Discovers an IO filter daemon as a transporter; a daemon that no longer accepts the old
     * connection is reached by its key, accepting its certificate.
     */
    public DiscoverPhysicalTransporterResponse discoverVmwareIoFilterDaemon(ProgressListener pl, TransporterHost th, boolean ioFilterNotSupportSsl)
            throws Exception {
        DiscoverPhysicalTransporterRequest request = new DiscoverPhysicalTransporterRequest(th, pl, true, ioFilterNotSupportSsl);
        return transporterDiscoveryService.discoverInstance(request);
    }

    /**
     * Whether the journal service is installed (systemd knows its unit) and runs on the transporter.
     */
    public CheckJournalStatusResponse isJournalServiceInstalled(TransporterHost th) throws Exception {
        String output = runOnTransporter(th, "systemctl show -p LoadState -p ActiveState " + JOURNAL_SERVICE + ".service");
        Map<String, String> properties = new HashMap<>();
        for (String line : output.split("\r?\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                properties.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        boolean exist = "loaded".equals(properties.get("LoadState"));
        boolean running = exist && "active".equals(properties.get("ActiveState"));
        return new CheckJournalStatusResponse(exist, running);
    }

    /**
     * The journal service runs only on Linux transporters; on the others it counts as absent.
     */
    public CheckJournalStatusResponse isJournalServiceSupport(TransporterHost th) throws Exception {
        if (th.getRuntimeInfo() == null || !th.getRuntimeInfo().isLinux()) {
            return new CheckJournalStatusResponse(false, false);
        }
        return isJournalServiceInstalled(th);
    }

    public boolean restartJournalService(TransporterHost th) {
        try {
            runOnTransporter(th, "systemctl restart " + JOURNAL_SERVICE + ".service");
            return isJournalServiceInstalled(th).isRunning();
        } catch (Exception e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Installs the journal service shipped with the transporter, replacing (and first stopping) an
     * installed one.
     */
    public void installNewJournalService(TransporterHost th, CheckJournalStatusResponse status) throws Exception {
        String command = (status != null && status.isRunning() ? "systemctl stop " + JOURNAL_SERVICE + ".service; " : "")
                + "sh " + JOURNAL_INSTALLER + " && systemctl enable --now " + JOURNAL_SERVICE + ".service";
        runOnTransporter(th, command);
        alerter.info("Journal service installed on transporter {}", th.getName());
    }

    /**
     * Connects to the journal service and asks for its version. The service must present the
     * certificate of the transporter: another one gives CERTIFICATE_CHANGED, an expired one
     * CERTIFICATE_EXPIRED.
     */
    public PingResponse pingJournalService(String host, byte[] fingerprint) {
        try (SSLSocket socket = connect(host, fingerprint)) {
            String version = request(socket, Map.of("command", "version"));
            return new PingResponse().setSuccessful(version != null).setVersion(version == null ? null : version.trim());
        } catch (Exception e) {
            Constants.ERROR error = findError(e);
            alerter.l7info("service.realtime.replication.journal.ping.failed", host, e.getMessage());
            return new PingResponse().setSuccessful(false).setError(error);
        }
    }

    /**
     * Makes the transporter read its runtime info again, which brings the new pre-shared key of the
     * IO filter daemon.
     */
    public void refreshTransporterToUpdatePreSharedKey(TransporterHost th) throws TransporterServiceException {
        transporterService.refreshTransporterInfo(th);
    }

    /**
     * Registers the IO filter daemon of the ESX host as its transporter in the current tenant, once
     * the cluster of the host has the IO filter installed.
     */
    public void handleAddTransporterIoFilterInLocalTenant(EsxHost esxHost, TransporterHost transporterHost, ClusterIoFilterInfo clusterIoFilterInfo)
            throws TransporterServiceException {
        if (clusterIoFilterInfo == null) {
            return;
        }
        vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHost, transporterHost);
        alerter.info("IO filter daemon transporter {} registered for ESX host {}", transporterHost.getName(), esxHost.getName());
    }

    /**
     * The transporter whose journal service keeps the journal of the replica: the IO filter daemon
     * of the ESX host the replica runs on; null when the replica is not on such a host.
     */
    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws Exception {
        EsxHost esxHost = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Object replica = InventoryUtils.get(gr, replicaVid);
                return replica instanceof VirtualMachine ? (T) ((VirtualMachine) replica).getHost() : null;
            }
        });
        return esxHost == null ? null : vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
    }

    /**
     * A page of the recovery points of the replica between the two times (ms since the epoch),
     * read from the journal service; a failed read is repeated retryCount times.
     */
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String host, byte[] preSharedKey, byte[] fingerprint, String replicaVid,
                                                                      Long startTime, Long endTime, int startCount, int itemCount, int retryCount)
            throws Exception {
        if (fingerprint == null) {
            throw new IllegalStateException("no certificate fingerprint known for journal service on " + host);
        }
        String replicaUuid = getReplicaUuid(replicaVid);
        Map<String, Object> query = new HashMap<>();
        query.put("command", "recoveryPoints");
        query.put("key", preSharedKey == null ? null : HexFormat.of().formatHex(preSharedKey));
        query.put("replica", replicaUuid);
        query.put("from", startTime);
        query.put("to", endTime);
        query.put("start", startCount);
        query.put("count", itemCount);
        Exception last = null;
        for (int attempt = 0; attempt <= Math.max(0, retryCount); attempt++) {
            try (SSLSocket socket = connect(host, fingerprint)) {
                String answer = request(socket, query);
                JournalPage page = SerializationUtils.getSharedGsonInstance().fromJson(answer, JournalPage.class);
                RealtimeRecoveryPointResponseDto response = new RealtimeRecoveryPointResponseDto();
                if (page != null && page.points != null) {
                    for (JournalRecoveryPoint point : page.points) {
                        response.getRecoveryPoints().add(new RealtimeRecoveryPointDto()
                                .setTime(point.getTime())
                                .setJournalExtentId(point.getJournalExtentId())
                                .setAppAware(point.getAppAware()));
                    }
                    response.setTotalCount(page.total);
                }
                return response;
            } catch (Exception e) {
                last = e;
                alerter.error(e);
            }
        }
        throw last;
    }

    /**
     * Installs the journal service where the replicas of the job will be kept, on each transporter
     * that lacks it, and starts it where it is stopped; a transporter that cannot run it is skipped.
     */
    public void checkAndInstallJournalService(Job job) throws Exception {
        for (TransporterHost th : getJournalTransporters(job).values()) {
            if (th.getRuntimeInfo() == null || !th.getRuntimeInfo().isLinux()) {
                continue;
            }
            CheckJournalStatusResponse status = isJournalServiceSupport(th);
            if (!status.isExist()) {
                installNewJournalService(th, status);
            } else if (!status.isRunning() && !restartJournalService(th)) {
                throw new IllegalStateException("journal service could not be started on transporter " + th.getName());
            }
        }
    }

    /**
     * Removes the journals of the replicas of the job from their journal services.
     */
    public void deleteJournal(Job job) throws Exception {
        List<OrphanJournalCleanupTarget> targets = new ArrayList<>();
        for (SourceObject sourceObject : getSourceObjects(job)) {
            OrphanJournalCleanupTarget target = captureOrphanJournalCleanupTarget(job, sourceObject);
            if (target != null) {
                targets.add(target);
            }
        }
        executeOrphanJournalCleanup(targets);
    }

    /**
     * The journal of the replica that the job object targets, or null when the job is no real-time
     * replication or the object has no replica on a journal transporter.
     */
    public OrphanJournalCleanupTarget captureOrphanJournalCleanupTarget(Job job, SourceObject sourceObject) {
        try {
            if (job.getType() != Job.TYPE.REAL_TIME_REPLICATION || sourceObject.getTargetVid() == null) {
                return null;
            }
            TransporterHost th = detectJournalServiceTransporter(sourceObject.getTargetVid());
            String replicaUuid = getReplicaUuid(sourceObject.getTargetVid());
            return th == null || replicaUuid == null ? null : new OrphanJournalCleanupTarget(th.getId(), replicaUuid, job.getName());
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Removes each journal from its journal service; a failure is logged and the others go on.
     */
    public void executeOrphanJournalCleanup(List<OrphanJournalCleanupTarget> targets) {
        if (targets == null) {
            return;
        }
        for (OrphanJournalCleanupTarget target : targets) {
            try {
                TransporterHost th = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) gr.get(TransporterHost.class, target.getTransporterId());
                    }
                });
                if (th == null || th.getRuntimeInfo() == null) {
                    continue;
                }
                Map<String, Object> query = new HashMap<>();
                query.put("command", "deleteJournal");
                query.put("key", th.getRuntimeInfo().getKeyInBytes() == null ? null : HexFormat.of().formatHex(th.getRuntimeInfo().getKeyInBytes()));
                query.put("replica", target.getReplicaUuid());
                if (th.getRuntimeInfo().getFingerprintInBytes() == null) {
                    throw new IllegalStateException("no certificate fingerprint known for journal service on " + th.getHost());
                }
                try (SSLSocket socket = connect(th.getHost(), th.getRuntimeInfo().getFingerprintInBytes())) {
                    request(socket, query);
                }
                alerter.info("Journal of replica {} of job {} removed", target.getReplicaUuid(), target.getJobName());
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    private static class JournalPage {
        private List<JournalRecoveryPoint> points;
        private int total;
    }

    private Map<Long, TransporterHost> getJournalTransporters(Job job) throws Exception {
        Map<Long, TransporterHost> transporters = new HashMap<>();
        for (SourceObject sourceObject : getSourceObjects(job)) {
            String targetLuVid = sourceObject.getTargetLuVid();
            if (targetLuVid == null) {
                continue;
            }
            EsxHost esxHost = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Object target = InventoryUtils.get(gr, targetLuVid);
                    return target instanceof EsxHost ? (T) target : null;
                }
            });
            TransporterHost th = esxHost == null ? null : vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
            if (th != null) {
                transporters.put(th.getId(), th);
            }
        }
        return transporters;
    }

    private List<? extends SourceObject> getSourceObjects(Job job) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) new ArrayList<>(gr.reattach(job).getObjects());
            }
        });
    }

    private String getReplicaUuid(String replicaVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Object replica = InventoryUtils.get(gr, replicaVid);
                return replica instanceof VirtualMachine ? (T) ((VirtualMachine) replica).getInstanceUuid() : null;
            }
        });
    }

    /**
     * Runs a shell command on the transporter and returns what it wrote; a failed command throws.
     */
    private String runOnTransporter(TransporterHost th, String command) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
        TransporterService pluginTransporterService = plugin.getTransporterService();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExecuteCommandResponse response = pluginTransporterService.executeCommand(new ExecuteCommandRequest(
                PluginDtoHelperService.toPluginType(th), null, null, "/bin/sh", new String[] { "-c", command }, output, null,
                ExecuteCommandRequest.TARGET.TRANSPORTER));
        String text = output.toString(StandardCharsets.UTF_8);
        if (!response.isOk()) {
            throw new IllegalStateException("command on transporter " + th.getName() + " failed: " + text);
        }
        return text;
    }

    /**
     * A TLS connection to the journal service that accepts only the certificate with the SHA-1
     * fingerprint given (any certificate when none is given).
     */
    private SSLSocket connect(String host, byte[] fingerprint) throws Exception {
        TrustManager pinning = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new java.security.cert.CertificateException("no certificate presented");
                }
                chain[0].checkValidity();
                if (fingerprint != null) {
                    try {
                        byte[] actual = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
                        if (!MessageDigest.isEqual(actual, fingerprint)) {
                            throw new CertificateChangedException();
                        }
                    } catch (java.security.NoSuchAlgorithmException e) {
                        throw new java.security.cert.CertificateException(e);
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { pinning }, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        try {
            socket.connect(new java.net.InetSocketAddress(host, JOURNAL_PORT), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            socket.startHandshake();
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Sends the request as one JSON line and returns the answer line.
     */
    private static String request(SSLSocket socket, Map<String, Object> request) throws Exception {
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(SerializationUtils.getSharedGsonInstance().toJson(request));
        writer.write('\n');
        writer.flush();
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        return reader.readLine();
    }

    private static Constants.ERROR findError(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateChangedException) {
                return Constants.ERROR.CERTIFICATE_CHANGED;
            }
            if (cause instanceof CertificateExpiredException) {
                return Constants.ERROR.CERTIFICATE_EXPIRED;
            }
        }
        return null;
    }

    private static class CertificateChangedException extends java.security.cert.CertificateException {
        private static final long serialVersionUID = 1L;

        CertificateChangedException() {
            super("the journal service presents another certificate than the transporter");
        }
    }
}
