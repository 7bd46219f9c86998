package com.company.product.services.backup.repository;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Detects the vendor behind an S3-compatible repository and persists it together with the
 * {@link S3VendorTarget} it was detected for. Synology C2 is recognized by its host; any other
 * endpoint is classified by the {@code Server} header returned for its bucket.
 *
 * <p>The check is best-effort: any failure is only logged, and a target whose probe failed is not
 * probed again within {@link #RETRY_AFTER_FAILURE_MILLIS}. Repeated calls write the S3 vendor fields
 * only when the vendor is unknown or the target changed.
 */
@Component
public class S3VendorDetector {
    /**
     * Must stay lower case, because it is matched against a trimmed, lower-cased Server header.
     */
    static final String DATACORE_SWARM_SERVER_PREFIX = "castor cluster";
    /**
     * Measured on the detector's clock, which the default constructor builds from System.nanoTime,
     * so wall-clock changes do not shorten or extend it.
     */
    static final long RETRY_AFTER_FAILURE_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * An in-flight reservation is recorded by overwriting the target's previous attempt with this
     * sentinel; a stored real timestamp always denotes a finished, failed attempt.
     */
    private static final long PROBE_RUNNING = Long.MIN_VALUE;

    /* Per target: the time of the last failed probe, or PROBE_RUNNING while a probe is in flight. */
    private final ConcurrentMap<String, Long> attempts = new ConcurrentHashMap<>();
    private final ServerHeaderProbe probe;
    /**
     * Milliseconds. Only differences between its values are used, so any origin works.
     */
    private final LongSupplier clock;
    /**
     * When null, reload reads the repository through the resolver instead.
     */
    private final UnaryOperator<BackupRepository> reloader;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private GenericResolver gr;

    public S3VendorDetector() {
        this(new S3ServerHeaderProbe(null), () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
    }

    S3VendorDetector(ServerHeaderProbe probe, LongSupplier clock) {
        this(probe, clock, null);
    }

    private S3VendorDetector(ServerHeaderProbe probe, LongSupplier clock, UnaryOperator<BackupRepository> reloader) {
        this.probe = probe;
        this.clock = clock;
        this.reloader = reloader;
    }

    S3VendorDetector(ServerHeaderProbe probe, LongSupplier clock, UnaryOperator<BackupRepository> reloader, Alerter alerter,
            BackupRepositoryService backupRepositoryService) {
        this(probe, clock, reloader);
        this.alerter = alerter;
        this.backupRepositoryService = backupRepositoryService;
    }

    /**
     * Reloads the repository and, when its vendor is unknown or was detected for another target, detects
     * and persists the vendor, also copying it to {@code br}. Failures are logged and never thrown.
     */
    public void fillIfNeeded(BackupRepository br, boolean desired) {
        String target = null;
        try {
            BackupRepository stored = reload(br);
            target = stored == null ? null : S3VendorTarget.of(stored, desired);
            // Nothing to do when no target can be resolved, or when a vendor is already stored for
            // this exact target. A change of path, type, CA-certificate flag or pinned key changes
            // the target and forces a new detection.
            if (target == null || stored.getS3Vendor() != null && target.equals(stored.getS3VendorTarget())) {
                return;
            }
            BackupRepository.S3_VENDOR vendor = detect(stored.getName(), target);
            if (vendor != null) {
                backupRepositoryService.updateS3Vendor(stored, vendor, target);
                // Keeps the caller's copy in step with what was persisted when reload returned a
                // different instance. A null vendor leaves both untouched.
                if (stored != br) {
                    br.setS3Vendor(vendor);
                    br.setS3VendorTarget(target);
                }
            }
        } catch (Throwable t) {
            // target is still null here when reload or target resolution threw.
            alerter.l7info("services.backup.repository.s3.vendor.unknown", new Object[]{br.getName(), target, describe(t)});
        }
    }

    private BackupRepository reload(BackupRepository br) throws Exception {
        if (reloader != null) {
            return reloader.apply(br);
        }
        // Without an injected reloader, the stored vendor fields are checked on the reattached
        // instance rather than on the caller's copy.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.reattach(br);
            }
        });
    }

    /**
     * Blocking detection for {@code target}, the {@link S3VendorTarget} of the repository.
     * Returns {@code GENERIC} when the {@code Server} header does not name DataCore Swarm, and returns
     * {@code null} when the target has no parseable bucket, when a probe of it is already running, when
     * its probe fails, or when it has failed within {@link #RETRY_AFTER_FAILURE_MILLIS}. The vendor is not
     * persisted here: {@code name} only identifies the repository in the audit log. The retry budget is
     * reserved atomically before probing, so concurrent polls of the same failed target start at most one
     * retry together.
     */
    BackupRepository.S3_VENDOR detect(String name, String target) {
        // target is "scheme://host[:port]/bucket[;options][/prefix...]".
        int hostStart = target.indexOf("://") + "://".length();
        int hostEnd = target.indexOf('/', hostStart);
        // No slash after the host means no bucket. The method returns before anything is recorded
        // in attempts.
        if (hostEnd < 0) {
            return null;
        }
        String endpoint = target.substring(0, hostEnd);
        // Empty when the target ends right after the host's slash.
        String bucket = target.substring(hostEnd + 1);
        // The bucket name ends at the first ';' or '/'
        int bucketEnd = indexOfAny(bucket, ";/");
        bucket = bucketEnd < 0 ? bucket : bucket.substring(0, bucketEnd);
        // Synology C2 is recognized by its host alone, without probing.
        if (BackupProtocolUtils.isSynologyC2Host("s3://" + target.substring(hostStart))) {
            alerter.l7info("services.backup.repository.s3.vendor.detected",
                    new Object[]{name, BackupRepository.S3_VENDOR.SYNOLOGY_C2, target, ""});
            return BackupRepository.S3_VENDOR.SYNOLOGY_C2;
        }
        if (!reserve(target)) {
            return null;
        }
        String server;
        try {
            server = probe.serverHeader(endpoint, bucket);
        } catch (Throwable t) {
            // Replaces the running sentinel with the failure time, so the target is skipped for
            // the retry interval. Catching Throwable here keeps the sentinel from staying in
            // place, which would block the target permanently.
            attempts.put(target, clock.getAsLong());
            alerter.l7info("services.backup.repository.s3.vendor.unknown", new Object[]{name, target, describe(t)});
            return null;
        }
        // Success clears the entry, so later calls for this target are not throttled.
        attempts.remove(target);
        BackupRepository.S3_VENDOR vendor = classify(server);
        alerter.l7info("services.backup.repository.s3.vendor.detected",
                new Object[]{name, vendor, target, server == null ? "" : server});
        return vendor;
    }

    static BackupRepository.S3_VENDOR classify(String server) {
        return namesDataCoreSwarm(server) ? BackupRepository.S3_VENDOR.DATACORE_SWARM : BackupRepository.S3_VENDOR.GENERIC;
    }

    /**
     * True when the {@code Server} header, trimmed and compared case-insensitively, starts with
     * {@link #DATACORE_SWARM_SERVER_PREFIX}.
     */
    static boolean namesDataCoreSwarm(String server) {
        return server != null && server.trim().toLowerCase(Locale.ROOT).startsWith(DATACORE_SWARM_SERVER_PREFIX);
    }

    /**
     * Claims a probe of {@code target}: granted when nothing is recorded for it, or when its last failure
     * is at least {@link #RETRY_AFTER_FAILURE_MILLIS} old and this caller atomically replaces it with the
     * running sentinel. A running sentinel is never replaced, so concurrent polls cannot send an
     * overlapping probe to the same target.
     */
    private boolean reserve(String target) {
        Long previous = attempts.putIfAbsent(target, PROBE_RUNNING);
        if (previous == null) {
            return true;
        }
        // If a failure was recorded at 10000 and the time is now 3610000, the elapsed time is
        // exactly one hour, which is not less than the limit, so a retry may be claimed.
        if (previous == PROBE_RUNNING || clock.getAsLong() - previous < RETRY_AFTER_FAILURE_MILLIS) {
            return false;
        }
        // Fails when another caller has already swapped or removed the entry since it was read.
        // This caller then backs off instead of probing alongside it.
        return attempts.replace(target, previous, PROBE_RUNNING);
    }

    /**
     * Returns the index of the first character of value that appears in characters, or -1 when
     * none does or value is empty.
     */
    private static int indexOfAny(String value, String characters) {
        for (int i = 0; i < value.length(); i++) {
            if (characters.indexOf(value.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static String describe(Throwable t) {
        // The message is appended only when present, giving either "IOException: timeout" or just
        // "IOException".
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    /** Fetches the {@code Server} header returned by an endpoint for a bucket. */
    interface ServerHeaderProbe {
        /**
         * @return the {@code Server} header value, {@code null} when the endpoint sends none
         * @throws Exception on an unsuccessful request; the target is then not probed again until
         *                   {@link #RETRY_AFTER_FAILURE_MILLIS} has passed
         */
        String serverHeader(String endpoint, String bucket) throws Exception;
    }
}
