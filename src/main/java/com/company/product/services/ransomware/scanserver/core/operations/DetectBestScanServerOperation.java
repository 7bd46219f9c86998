/*
 * Picks one scan server for a scan, trying Linux servers before Windows ones. detectBestScanServer
 * finds the transporter host of the repository holding most of the given savepoints and passes it
 * as a ping target to detectBestScanServerInList. That method keeps servers with spare workload,
 * tests them through TestScanServerOperation using requests built by
 * CreateScanServerAgentOperation, and prefers the lowest average ping among the best-loaded
 * servers. Test failures from both platform passes collect in one list, so the final error can
 * carry the first cause. A class-wide lock serialises detections.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.core.NoScanServerAvailableException;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DetectBestScanServerOperation")
public class DetectBestScanServerOperation extends AbstractScanServerOperation {

    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private CreateScanServerAgentOperation createAgentOperation;
    @Autowired
    private TestScanServerOperation testOperation;

    /**
     * Static, so detections from every instance in the JVM run one at a time.
     */
    private static final Object DETECT_BEST_SCAN_SERVER_LOCK = new Object();

    /**
     * Returns the best scan server from the scan server pool, preferring Linux scan servers.
     *
     * @param savepointIds savepoint ids used to find the transporter host to ping
     * @return best scan server
     * @throws ScanServerServiceException if no scan server could be detected
     */
    public ScanServer detectBestScanServer(List<Long> savepointIds, StopListener stopListener) throws ScanServerServiceException, ExecutionStoppedException {
        // The lock is held for the whole detection, including remote tests, so a second caller
        // waits until the first finishes or is stopped.
        synchronized (DETECT_BEST_SCAN_SERVER_LOCK) {
            DateTime startDate = DatetimeUtils.getCurrentDatetime();
            List<Throwable> testFailures = new ArrayList<>();
            try {
                alerter.l7info("services.scanserver.detect.best.scanserver.start", new Object[]{});
                // May be null when the lookup fails; detectBestScanServerInList then returns the
                // first server that passes its test instead of comparing pings.
                String transporterHost = getTransporterHostOfBackupRepositoryWithMostSavepoints(savepointIds);
                List<ScanServer> linuxScanServers = getScanServersByPlatform(CommonConstants.PLATFORM.LINUX);

                // An empty Linux list, or a Linux pass with no winner, falls through to the
                // Windows servers, and any Linux test failures stay in testFailures.
                if (!linuxScanServers.isEmpty()) {
                    ScanServer bestScanServer = detectBestScanServerInList(linuxScanServers, transporterHost, stopListener, testFailures);

                    if (bestScanServer != null) {
                        alerter.l7info("services.scanserver.detect.best.scanserver.finished", new Object[]{
                                bestScanServer.getId(),
                                bestScanServer.getPlatform(),
                                RenderingUtils.prettySeconds(Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds())
                        });

                        return bestScanServer;
                    }
                }

                List<ScanServer> otherScanServers = getScanServersByPlatform(CommonConstants.PLATFORM.WINDOWS);
                ScanServer bestScanServer = detectBestScanServerInList(otherScanServers, transporterHost, stopListener, testFailures);

                // If test failures were recorded, the first one becomes the cause; otherwise
                // NoScanServerAvailableException signals that no server qualified.
                if (bestScanServer == null) {
                    String reason = Lang.get("services.scanserver.detect.best.scanserver.not.found", new Object[0]);
                    if (!testFailures.isEmpty()) {
                        throw new ScanServerServiceException(reason, testFailures.get(0));
                    }
                    throw new NoScanServerAvailableException(reason);
                }

                alerter.l7info("services.scanserver.detect.best.scanserver.finished", new Object[]{
                        bestScanServer.getId(),
                        bestScanServer.getPlatform(),
                        RenderingUtils.prettySeconds(Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds())
                });

                return bestScanServer;
            } catch (Throwable t) {
                String reason = t.getMessage();
                alerter.l7info("services.scanserver.detect.best.scanserver.failed", new Object[]{
                        reason,
                        RenderingUtils.prettySeconds(Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds())
                });

                if (t instanceof ExecutionStoppedException) {
                    throw (ExecutionStoppedException) t;
                }

                if (t instanceof NoScanServerAvailableException) {
                    throw (NoScanServerAvailableException) t;
                }

                throw new ScanServerServiceException(reason, t);
            }
        }
    }

    /**
     * Returns null when no server has spare workload or none passes its test with a usable ping. A
     * stop request is checked before each server, and an ExecutionStoppedException from a test is
     * rethrown. Other test errors are reported, appended to testFailures and skipped.
     */
    private ScanServer detectBestScanServerInList(
            List<ScanServer> scanServers,
            String targetPingHost,
            StopListener stopListener,
            List<Throwable> testFailures
    ) throws ExecutionStoppedException {
        // 1. filter cs by its available workload
        Map<ScanServer, Integer> mappings = new HashMap<>();
        for (ScanServer scanServer : scanServers) {
            long id = scanServer.getId();
            ScanServerHolderDetail holderDetail = getScanServerHolderDetail(id);
            // A server with no holder detail is assumed to have its full load factor free; zero or
            // negative availability excludes it.
            int availableWorkload = holderDetail == null ? scanServer.getLoadFactor().intValue() : holderDetail.getAvailableWorkload();

            if (availableWorkload < 1) {
                continue;
            }

            mappings.put(scanServer, availableWorkload);
        }

        if (mappings.isEmpty()) {
            return null;
        }

        // 2. check cs by its available workload, the more available workload the frontier scan servers are
        List<ScanServer> sortedScanServers = mappings
                .entrySet()
                .stream()
                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        Map<ScanServer, Double> map = new HashMap<>();
        int maxAvailableWorkload = 0;

        // Servers are visited from most to least available workload, and maxAvailableWorkload
        // records the highest workload among servers that passed against a ping target. Example:
        // with workloads A=5, B=5 and C=3, A passes at 20 ms and B at 10 ms, so the maximum is 5.
        // At C, 3 < 5 and the map is non-empty, so B is returned without testing C.
        for (ScanServer scanServer : sortedScanServers) {
            RansomwareUtils.assertNotStopped(stopListener);
            int availableWorkload = mappings.get(scanServer);
            // An empty map keeps the search going into lower workloads, for example when the
            // best-loaded servers all failed or reported no ping time.
            if ((availableWorkload < maxAvailableWorkload) && !map.isEmpty()) {
                return map
                        .entrySet()
                        .stream()
                        .sorted(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null);
            } else {
                try {
                    long id = scanServer.getId();
                    // No backup object, savepoint or connected address is given, and the server's
                    // own platform is passed as the OS string.
                    CreateAgentRequest createRequest = createAgentOperation.buildCreateAgentRequest(null, null, scanServer.getPlatform().toString(), id, null);
                    TestAntivirusAvailableRequest request = new TestAntivirusAvailableRequest()
                            .setScanServerId(id)
                            .setCreateAgentRequest(createRequest)
                            .setNeedCorrectPlatform(true)
                            .setTargetPingHost(targetPingHost);
                    TestAntivirusAvailableResponse response = testOperation.testAntivirusAvailable(request);

                    // A failed test skips the server without recording anything; only thrown
                    // errors go into testFailures.
                    if (!response.isSuccess()) {
                        continue;
                    }

                    alerter.l7info("services.scanserver.detect.best.scanserver.in.progress", new Object[]{response.getAntivirusInfo().getName(), response.getAveragePingTime()});

                    // 3. return remote scan server with the shortest ping if targetPingHost exists
                    if (targetPingHost != null) {
                        // With a ping target, passing servers are only collected. A pass with no
                        // average ping time still raises maxAvailableWorkload, but that server can
                        // never be returned.
                        if (availableWorkload > maxAvailableWorkload) {
                            maxAvailableWorkload = availableWorkload;
                        }

                        Double averagePingTime = response.getAveragePingTime();
                        if (averagePingTime != null) {
                            map.put(scanServer, averagePingTime);
                        }
                    } else {
                        // Without a ping target, the first server to pass, which has the highest
                        // workload reached so far, is returned at once.
                        return scanServer;
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    if (t instanceof ExecutionStoppedException) {
                        throw (ExecutionStoppedException) t;
                    }
                    testFailures.add(t);
                }
            }
        }

        // Reached once every server has been visited; the lowest average ping wins, or null if no
        // server produced one.
        return map
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Any lookup error becomes a ScanServerServiceException, which the catch in
     * detectBestScanServer wraps again.
     */
    private List<ScanServer> getScanServersByPlatform(CommonConstants.PLATFORM platform) throws ScanServerServiceException {
        try {
            return gr.getMultipleByAttribute(ScanServer.class, null, new Object[]{"platform", platform});
        } catch (Exception e) {
            throw new ScanServerServiceException(e);
        }
    }

    /**
     * A failed lookup is logged as info and yields null rather than aborting detection.
     */
    private String getTransporterHostOfBackupRepositoryWithMostSavepoints(List<Long> savepointIds) {
        String host = null;

        try {
            host = backupRepositoryService.getTransporterHostOfBackupRepositoryWithMostSavepointInList(savepointIds);
            alerter.l7info("services.scanserver.detect.best.scanserver.detect.transporter.host", new Object[]{host});
        } catch (Throwable t) {
            alerter.l7info("services.scanserver.detect.best.scanserver.detect.transporter.host.failed", new Object[]{t.getMessage()});
        }

        return host;
    }
}
