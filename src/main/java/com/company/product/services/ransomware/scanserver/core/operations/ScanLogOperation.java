/*
 * Turns a scan-server disk-scan response into a RansomwareScanLog. A base row gets the scan server
 * name, the antivirus name and the converted result type. Then it gets either the parsed
 * infected-file list or the truncated raw log with the server log location. Infected files are
 * parsed line by line by the antivirus integration chosen from the antivirus name. Each path is
 * then rewritten from its drive letter or mount prefix to the scanned disk's name, using the disk
 * map. Parsing and conversion failures go to the alerter instead of being thrown, so the base row
 * is always returned.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.integration.AntivirusScanIntegration;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds {@link RansomwareScanLog} rows from the scan-server response: resolves
 * mount paths back to disk-name paths for infected files,
 * truncates logs, and participates in infected-files extraction. All parsing,
 * formatting and infected-file resolution is pure in-memory work on the response
 * payload (filesystem-mounted path matching).
 */
@Component(value="ScanLogOperation")
public class ScanLogOperation extends AbstractScanServerOperation {

    /**
     * Source of the AntivirusScanIntegration map that getInfectedFiles indexes by antivirus type.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * truncateScanLog cuts longer logs to their first 65535 characters.
     */
    private static final Integer MAXIMUM_SCAN_LOG_LENGTH = 65535;

    /**
     * Last segment of the scan server log location on both the Windows and the Linux layout.
     */
    private static final String SCAN_SERVER_LOG_NAME = "scan_server";

    /**
     * Main entry point. When malware is detected and infected files are not ignored, the parsed
     * file list is stored in place of the raw log. Otherwise only the truncated log and its
     * location are stored.
     */
    public RansomwareScanLog createScanLog(Long scanServerId,
                                           ScanDiskResponse response, boolean ignoreInfectedFiles) {

        final String avName = response.getAvName();
        RansomwareScanLog scanLog = createScanLog(scanServerId,
                avName,
                response.getType());

        final String log = response.getScanLog();
        // The outer catch keeps a failure in detection or path conversion from losing the base row
        // already built above.
        try {
            final boolean isMalwareDetected = isMalwareDetected(response.getType());
            if (isMalwareDetected && !ignoreInfectedFiles) {
                List<String> infectedFiles = new ArrayList<>();
                // This inner catch lets a parser failure fall through to the empty-list branch, so
                // the raw log is stored instead.
                try {
                    Set<String> files = getInfectedFiles(log, avName);
                    infectedFiles.addAll(files);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                // No file could be parsed, so the raw log and log location are kept as a fallback
                // and an info message records that detection failed.
                if (infectedFiles.isEmpty()) {
                    scanLog.setDetail(truncateScanLog(log));
                    scanLog.setScanLogPath(getScanServerLogLocation());
                    alerter.l7info("services.scanserver.can.not.detect.infected.files");
                } else {
                    // convert disk name path
                    infectedFiles = infectedFiles.stream().map(
                            infectedFile -> convertOsMountedPathToDiskNamePath(
                                    infectedFile, response.getDisks()))
                            .collect(Collectors.toList());
                }
                // Set even when empty, so a detected-but-unparsed result carries an empty list
                // next to the raw log detail.
                scanLog.setInfectedFiles(infectedFiles);
            } else {
                scanLog.setDetail(truncateScanLog(log));
                scanLog.setScanLogPath(getScanServerLogLocation());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        // A null id leaves the row's field untouched.
        if (response.getScanLogId() != null) {
            scanLog.setScanLogId(response.getScanLogId());
        }

        return scanLog;
    }

    /**
     * Overload for callers that already hold the parsed fields. A null status or method, and a
     * null or empty file list, are left unset. Of the three builders, only this one stamps the
     * created time.
     */
    RansomwareScanLog createScanLog(Long scanServerId,
                                    String antivirusName,
                                    ScanDiskResponse.SCAN_RESULT_TYPE scanResultType,
                                    SavepointRansomwareScan.SCAN_STATUS scanStatus,
                                    RansomwareScanConfiguration.SCAN_METHOD scanMethod,
                                    List<String> infectedFiles) {
        RansomwareScanLog scanLog = createScanLog(scanServerId, antivirusName, scanResultType);

        if (scanStatus != null)
            scanLog.setSavepointRansomwareScanStatus(scanStatus.name());

        if (scanMethod != null)
            scanLog.setScanMethod(scanMethod.name());

        if (CollectionUtils.isNotNullAndNotEmpty(infectedFiles))
            scanLog.setInfectedFiles(infectedFiles);

        // Fill created time
        scanLog.setCreatedTime(DatetimeUtils.getCurrentDatetime());

        return scanLog;
    }

    /**
     * Shared base of both other builders: it resolves the server name from its id and maps the
     * scan-server result enum onto the API enum through DtoHelperService.
     */
    RansomwareScanLog createScanLog(Long scanServerId, String antivirusName, ScanDiskResponse.SCAN_RESULT_TYPE scanResultType) {
        return new RansomwareScanLog()
                .setScanServerName(getScanServerNameById(scanServerId))
                .setAntivirusName(antivirusName)
                .setScanResultType(DtoHelperService.convertTo(RansomwareScanConstants.SCAN_RESULT_TYPE.class, scanResultType));
    }

    /**
     * Convert OS mounted path to disk name path: the drive letter or mount path
     * of the infected file is replaced by the name of the scanned disk.
     */
    private String convertOsMountedPathToDiskNamePath(String infectedFile, Map<String, String> disksToScan) {
        // find() accepts an uppercase letter and colon anywhere in the path. For example,
        // "C:\dir\a.exe" gives letter "C" and remainder "\dir\a.exe", and with "C" -> "disk1" this
        // becomes "disk1\dir\a.exe". A lowercase letter does not match, so such a path takes the
        // mount-path branch.
        Pattern patternGetDriverLetter = Pattern.compile("([A-Z])(:)(.+)");
        Matcher matcherGetMountPath = patternGetDriverLetter.matcher(infectedFile);
        if (matcherGetMountPath.find()) {
            String driveLetter = matcherGetMountPath.group(1).trim();
            String pathExcludeDriverLetter = matcherGetMountPath.group(3).trim();
            String diskName = resolveDiskName(disksToScan, driveLetter);
            // A drive letter missing from the map skips the rewrite and falls through to return
            // the path unchanged.
            if (diskName != null) {
                return diskName + pathExcludeDriverLetter;
            }
        } else {
            // For mount paths, the longest disk key found anywhere in the path is used. For example,
            // "/mnt/s1/dir/a.exe" with key "/mnt/s1" -> "disk1" splits into ["", "/dir/a.exe"] and
            // becomes "disk1/dir/a.exe".
            String disk = disksToScan.keySet()
                    .stream()
                    .filter(infectedFile::contains)
                    .max(Comparator.comparingInt(String::length))
                    .orElse(null);
            if (disk != null) {
                String diskName = resolveDiskName(disksToScan, disk);
                if (diskName != null) {
                    // The limit of 2 splits only at the first occurrence of the key, so a later
                    // repeat stays in the remainder. The last element is the text after the key,
                    // or "" when the path ends with it.
                    String[] parts = infectedFile.split(Pattern.quote(disk), 2);
                    int length = parts.length;
                    if (length > 0) {
                        return diskName + parts[length - 1];
                    }
                }
            }
        }
        // Paths that match no drive letter or disk key, or whose key has no disk name, come back
        // unchanged.
        return infectedFile;
    }

    /**
     * Retrieves the disk name corresponding to the given disk key if present.
     * Returns null if either the key is null or the mapping does not exist.
     */
    String resolveDiskName(Map<String, String> disksToScan, String disk) {
        return disk != null ? disksToScan.get(disk) : null;
    }

    /**
     * The platform layout is chosen by the OS this process runs on; both layouts end in the tenant
     * id and then scan_server.
     */
    private String getScanServerLogLocation() {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        String applicationName = BrandingResolver.getApplicationName();
        return OsUtils.isWindows() ? getScanServerLogLocationForWindows(tid, applicationName) : getScanServerLogLocationForLinux(tid);
    }

    private String getScanServerLogLocationForWindows(String tid,
                                                      String applicationName) {
        // MessageFormat fills in only the application name; the tenant and log name are appended
        // after it. For example, application "App" and tenant "t1" give C:\Program
        // Files\App\logs\t1\scan_server.
        return MessageFormat.format("C:\\Program Files\\{0}", applicationName) + "\\logs\\" + tid + "\\" + SCAN_SERVER_LOG_NAME;
    }

    private String getScanServerLogLocationForLinux(String tid) {
        String prefix = "/opt/acme/director/logs/" + tid;
        return prefix + "/" + SCAN_SERVER_LOG_NAME;
    }

    /**
     * A null or empty log is replaced by a localized default message instead of being stored
     * empty.
     */
    private String truncateScanLog(String scanLog) {
        if (scanLog == null || scanLog.isEmpty()) {
            return Lang.get("services.scanserver.scan.disks.default.log");
        }
        if (scanLog.length() > MAXIMUM_SCAN_LOG_LENGTH)
            scanLog = scanLog.substring(0, MAXIMUM_SCAN_LOG_LENGTH);
        return scanLog;
    }

    /**
     * Variant for callers holding the parts of a response rather than the response itself. It
     * returns an empty list when no malware was detected, and otherwise the parsed paths converted
     * to disk names. A parse failure is alerted and yields an empty list.
     */
    List<String> getInfectedFiles(ScanDiskResponse.SCAN_RESULT_TYPE scanResultType, String log, String antivirusName, Map<String, String> disksToScan) {
        List<String> infectedFiles = new ArrayList<>();

        final boolean isMalwareDetected = isMalwareDetected(scanResultType);
        if (isMalwareDetected) {
            infectedFiles = new ArrayList<>();
            try {
                Set<String> files = getInfectedFiles(log, antivirusName);
                infectedFiles.addAll(files);
            } catch (Throwable t) {
                alerter.error(t);
            }

            if (infectedFiles.isEmpty()) {
                alerter.l7info("services.scanserver.can.not.detect.infected.files");
            }

            // convert disk name path
            infectedFiles = infectedFiles.stream().map(
                            infectedFile -> convertOsMountedPathToDiskNamePath(
                                    infectedFile, disksToScan))
                    .collect(Collectors.toList());

        }

        return infectedFiles;
    }

    /**
     * Splits the log on LF or CRLF line ends and hands the lines to the integration registered for
     * the antivirus type derived from antivirusName. A null log returns an empty set before any
     * lookup.
     */
    Set<String> getInfectedFiles(String scanLog, String antivirusName) {
        Set<String> infectedFiles = new HashSet<>();
        if (scanLog == null) {
            return infectedFiles;
        }

        String[] lines = scanLog.split("\\r?\\n");
        CommonConstants.ANTIVIRUS_TYPE antivirusType = CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(antivirusName);

        AntivirusScanIntegration integration = integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
                .get(antivirusType);
        return integration.getInfectedFiles(lines);
    }
}
