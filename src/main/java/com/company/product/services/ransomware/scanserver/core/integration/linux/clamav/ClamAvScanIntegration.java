/*
 * Builds shell commands and reads their output for ClamAV scans on a Linux host. The scan command
 * tries the clamd client first when clamd uses a local socket, and uses the configured console
 * scanner only when that result is not conclusive. The stop command ends the scanners on the given
 * mounts, then waits for clamd to close mount files and restarts it through RESTART_CLAMD if it
 * does not. Scan logs are parsed for infected paths and signature database errors.
 */
package com.company.product.services.ransomware.scanserver.core.integration.linux.clamav;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.core.integration.linux.DefaultLinuxAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class ClamAvScanIntegration extends DefaultLinuxAntivirusScanIntegration {

    /**
     * Greedy group up to the last ": " not followed by another, so a path containing ": " stays
     * whole: "/m/a: b: Eicar FOUND" gives "/m/a: b".
     */
    private static final String PATTERN_GET_INFECTED_FILES_CLAM_AV = "^(.*):\\s(?!.*:\\s)";

    @Override
    public StringBuilder buildScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
                                          String scanConsoleParameters, List<String> disks) {
        String scanPaths = getScanPaths(targetHostInfo, disks).toString();
        String clamdScan = CLAMD_SCAN + " " + scanPaths;
        // r holds the clamdscan exit code, c the console scanner's, and e flags unreliable
        // clamdscan output; e starts at 1, so a run without a temp file never counts as
        // error-free.
        StringBuilder command = new StringBuilder("r=0; c=0; e=1; if " + CLAMD_ON_UNIX_SOCKET + "; then ");
        command.append("t=$(mktemp 2>/dev/null) || t=; if [ -n \"$t\" ]; then ");
        // The temp file lets output be printed and searched for ERROR; e is cleared only after the
        // scan, then set again if printing fails or an ERROR line appears.
        command.append(clamdScan).append(">\"$t\" 2>&1 || r=$?; e=0; cat \"$t\" || e=1; ");
        command.append("grep ERROR \"$t\" >/dev/null 2>&1 && e=1; rm -f \"$t\" || :; ");
        command.append("else ").append(clamdScan).append("|| r=$?; fi; ");
        // clamdscan's result is final when clean (0), killed by a signal (128 or more), or
        // infected (1) without errors; any other code, such as 2, falls through to the console
        // scanner.
        command.append("if [ $r -eq 0 ] || [ $r -ge 128 ] ");
        command.append("|| { [ $r -eq 1 ] && [ $e -eq 0 ]; }; then exit $r; fi; fi; ");
        command.append(scanConsoleParameters.replace("%path%", scanPaths));
        // With r=1 plus an ERROR line the console scanner still runs, but the command exits 1
        // whatever c is.
        command.append("|| c=$?; if [ $r -eq 1 ]; then exit 1; fi; exit $c");
        return command;
    }

    /**
     * Stops the ClamAV scanners working on the given disk mounts, then waits for clamd to release
     * files under those mounts. If clamd still holds one and no clamdscan is running, the clamd
     * services are restarted. The command fails if clamd still holds a file under the mounts.
     */
    @Override
    public Optional<String> buildStopScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
                                                 String scanConsoleParameters, List<String> disks) {
        Optional<String> stopScanner = buildStopScannerCommand(targetHostInfo, SCANNER_NAMES, disks);
        Optional<String> paths = buildMountPathsRegex(targetHostInfo, disks);
        // Without a stop command or a mount regex, only the stop part, possibly empty, is
        // returned, with no clamd wait.
        if (!stopScanner.isPresent() || !paths.isPresent()) {
            return stopScanner;
        }
        // The "(/|$)" ending means a mount /mnt/a matches /mnt/a/x but not /mnt/ab.
        String clamdHoldsMount = "for p in $(pgrep -x clamd); do ls -l /proc/$p/fd 2>/dev/null || :; done "
                + "| grep -E '(" + paths.get() + ")(/|$)' >/dev/null";
        String restartClamd = "if " + clamdHoldsMount + " && ! pgrep -x clamdscan >/dev/null; then "
                + RESTART_CLAMD + "; fi";
        // Polls once a second for at most 5 seconds before the restart; the final negated check
        // makes the command fail while clamd still holds a mount file.
        return Optional.of(stopScanner.get() + " && { j=0; while " + clamdHoldsMount + " && [ $j -lt "
                + CLAMD_RELEASE_WAIT_SECONDS + " ]; do sleep 1; j=$((j+1)); done; " + restartClamd
                + "; ! { " + clamdHoldsMount + "; }; }");
    }

    private static final int CLAMD_RELEASE_WAIT_SECONDS = 5;
    /**
     * "|| :" keeps one failing unit from ending the loop, and --no-block returns without waiting
     * for the daemon to start.
     */
    static final String RESTART_CLAMD =
            "for u in $(systemctl list-units --type=service --state=active --no-legend 'clamd*' 'clamav-daemon*' "
            + "2>/dev/null | awk '{print $1}'); do systemctl stop $u || :; systemctl start --no-block $u || :; done";

    @Override
    public Set<String> getInfectedFiles(String[] scanLog) {
        // Keeps first-seen order and drops a file reported twice.
        Set<String> infectedFiles = new LinkedHashSet<>();
        Arrays.stream(scanLog).forEach(consoleOutputRow -> {
            if (consoleOutputRow != null && consoleOutputRow.trim().endsWith(" FOUND")) {
                Matcher matcher = Pattern.compile(PATTERN_GET_INFECTED_FILES_CLAM_AV).matcher(consoleOutputRow);
                if (matcher.find()) {
                    infectedFiles.add(matcher.group(1).trim());
                }
            }
        });
        return infectedFiles;
    }

    /**
     * The whole trimmed row must match, case-insensitively, as in "ERROR: Malformed database";
     * other ERROR rows are not database errors.
     */
    private static final Pattern DATABASE_ERROR = Pattern.compile(
            "^(?:LibClamAV Error|ERROR):\\s*(?:(?:cli_loaddbdir|cli_cvdload|cl_load)[:(].*"
                    + "|Can't verify database integrity|Malformed database)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Reports a ClamAV signature database error found in the scan log.
     */
    @Override
    public Optional<String> getErrorReason(String[] scanLog) {
        // A null log or only null rows yields no reason; one matching row is enough.
        boolean databaseError = scanLog != null && Arrays.stream(scanLog)
                .anyMatch(row -> row != null && DATABASE_ERROR.matcher(row.trim()).matches());
        return databaseError
                ? Optional.of(Lang.get("services.scanserver.scan.disks.clamav.database.error"))
                : Optional.empty();
    }

    private static final String SCANNER_NAMES = "clamd?scan";

    /**
     * Scan through the clamd daemon client, used when clamd listens on a local socket.
     */
    static final String CLAMD_SCAN = "clamdscan --multiscan --fdpass --infected";

    /**
     * Succeeds when the ClamAV configuration defines a local socket.
     */
    static final String CLAMD_ON_UNIX_SOCKET = "clamconf 2>/dev/null | grep \"^LocalSocket = \" >/dev/null";

    // Restarts clamd when it holds a file under a scan mount and no clamdscan is running.
    public static final String RELEASE_AGENT_SCAN_MOUNTS = "if "
            + "for p in $(pgrep -x clamd); do ls -l /proc/$p/fd 2>/dev/null || :; done "
            + "| grep -F '/opt/acmebackup/agent/bh-mount/' >/dev/null "
            + "&& ! pgrep -x clamdscan >/dev/null; then "
            + RESTART_CLAMD + "; echo \"Restarted clamd: it held a file of a scan mount.\"; fi";
}
