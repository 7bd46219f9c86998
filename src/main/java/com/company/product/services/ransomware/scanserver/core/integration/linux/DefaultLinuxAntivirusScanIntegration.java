/*
 * Builds shell commands that scan, and stop scanning, the disks mounted under the agent folder of
 * a target host. The scan command is the configured parameter string with %path% replaced by the
 * mount paths. The stop command kills scanner processes whose command line matches a regex built
 * from the scanner name and the mount paths, then waits for them to exit. The scanner name and the
 * disk names must match a narrow token pattern before they go into single-quoted shell text;
 * otherwise no stop command is built. Subclasses reuse the path, regex and stop helpers.
 */
package com.company.product.services.ransomware.scanserver.core.integration.linux;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.ransomware.scanserver.ScanServerPaths;
import com.company.product.services.ransomware.scanserver.core.integration.AntivirusScanIntegration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DefaultLinuxAntivirusScanIntegration implements AntivirusScanIntegration {

    /**
     * Allows no quotes, spaces or shell metacharacters, so a matched token cannot end the
     * single-quoted regex in the shell text.
     */
    private static final Pattern SAFE_TOKEN = Pattern.compile("[A-Za-z0-9._/-]+");
    /**
     * Upper bound on the once-a-second polls that wait for the killed scanners to exit.
     */
    private static final int STOP_WAIT_SECONDS = 30;

    @Override
    public StringBuilder buildScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
                                          String scanConsoleParameters, List<String> disks) {
        StringBuilder scanCommand = new StringBuilder();
        StringBuilder agentFolderPaths = getScanPaths(targetHostInfo,disks);
        // Every occurrence of %path% is replaced; the antivirus console path is not used here.
        scanConsoleParameters = scanConsoleParameters.replace("%path%", agentFolderPaths.toString());
        scanCommand.append(scanConsoleParameters);
        return scanCommand;
    }

    @Override
    public Set<String> getInfectedFiles(String[] scanLog) {
        // hasInfection treats this null as no infection.
        return null;
    }

    @Override
    public Optional<String> buildStopScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
                                                 String scanConsoleParameters, List<String> disks) {
        // With no console path, the first word of the parameters is taken as the executable, e.g.
        // "clamscan -r %path%" gives "clamscan".
        String executable = StringUtils.isNotBlank(antivirusConsolePath)
                ? antivirusConsolePath.trim()
                : StringUtils.trimToEmpty(scanConsoleParameters).split("\\s+")[0];
        // Keeps the part after the last slash, so "/usr/bin/clamscan" gives "clamscan"; a path
        // ending in a slash gives an empty name and no command.
        String name = executable.substring(executable.lastIndexOf('/') + 1);
        if (name.isEmpty() || !SAFE_TOKEN.matcher(name).matches()) {
            return Optional.empty();
        }
        return buildStopScannerCommand(targetHostInfo, escape(name), disks);
    }

    /**
     * Kills the scanner processes working on the given disk mounts and waits for them to exit.
     */
    protected Optional<String> buildStopScannerCommand(HostInfo targetHostInfo, String nameRegex,
                                                       List<String> disks) {
        // No disks, or any disk name that fails the token pattern, means no stop command.
        Optional<String> paths = buildMountPathsRegex(targetHostInfo, disks);
        if (!paths.isPresent()) {
            return Optional.empty();
        }
        // For name clamscan and path /a/d1 this is "(^|/)clamscan .*(/a/d1)( |$)", which matches
        // only scanner runs that name that mount as a whole argument.
        String regex = "(^|/)" + nameRegex + " .*(" + paths.get() + ")( |$)";
        // "|| :" keeps a pkill that matched nothing from failing; the loop polls for up to
        // STOP_WAIT_SECONDS, and the final negated pgrep makes the command fail if a scanner is
        // still running.
        return Optional.of("pkill -f '" + regex + "' || :; "
                + "i=0; while pgrep -f '" + regex + "' >/dev/null && [ $i -lt " + STOP_WAIT_SECONDS + " ]; "
                + "do sleep 1; i=$((i+1)); done; "
                + "! pgrep -f '" + regex + "' >/dev/null");
    }

    protected Optional<String> buildMountPathsRegex(HostInfo targetHostInfo, List<String> disks) {
        if (disks == null || disks.isEmpty()) {
            return Optional.empty();
        }
        String folder = ScanServerPaths.agentFolder(targetHostInfo);
        List<String> paths = new ArrayList<>();
        for (String disk : disks) {
            // A single null or unmatched disk rejects the whole list rather than skipping that
            // disk.
            if (disk == null || !SAFE_TOKEN.matcher(disk).matches()) {
                return Optional.empty();
            }
            paths.add(folder + "/" + disk);
        }
        // Paths are joined as regex alternatives, e.g. "/a/d1|/a/d2", with dots escaped.
        return Optional.of(paths.stream().map(DefaultLinuxAntivirusScanIntegration::escape)
                .collect(Collectors.joining("|")));
    }

    private static String escape(String token) {
        // Only dots need escaping, since the token pattern admits no other regex metacharacter
        // apart from "-" and "/", which are literal outside brackets.
        return token.replace(".", "\\.");
    }

    /**
     * Each path is followed by a space, so two disks give "F/d1 F/d2 " with a trailing space; an
     * empty list gives an empty string.
     */
    protected StringBuilder getScanPaths(HostInfo targetHostInfo, List<String> disks){
        StringBuilder scanPaths = new StringBuilder();
        for(String disk : disks){
            scanPaths.append(ScanServerPaths.agentFolder(targetHostInfo));
            scanPaths.append("/");
            scanPaths.append(disk);
            scanPaths.append(" ");
        }
        return scanPaths;
    }
}
