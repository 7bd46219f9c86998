package com.company.product.services.ransomware.scanserver.core.integration.windows.windowsdefender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The output of a Windows Defender (MpCmdRun) scan of volumes, read per volume. A volume counts
 * as scanned completely only when the output holds its result line, "Scanning C:\ found no
 * threats." or "Scanning C:\ found 2 threats."; a volume without one, or named in a failure line,
 * is incomplete.
 */
public final class WindowsDefenderScanOutput {

    /**
     * The result line of one scanned path; group 1 is the drive letter, group 2 the threat count
     * ("no" for none).
     */
    private static final Pattern PATTERN_RESULT =
            Pattern.compile("Scanning\\s+([A-Za-z]):\\\\?.*?\\s+found\\s+(no|\\d+)\\s+threats?", Pattern.CASE_INSENSITIVE);
    /**
     * A failed scan, for example "CmdTool: Failed with hr = 0x80508023".
     */
    private static final Pattern PATTERN_FAILURE =
            Pattern.compile("(failed with hr\\s*=|scan (was )?(aborted|cancelled|canceled|interrupted))", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_DRIVE = Pattern.compile("\\b([A-Za-z]):\\\\");

    /**
     * The state of one volume after the scan.
     */
    public enum VOLUME_STATE {
        CLEAN,
        INFECTED,
        INCOMPLETE
    }

    private final String log;
    private final Map<String, VOLUME_STATE> volumes;
    private final Map<String, Integer> threats;
    private final Set<String> infectedFiles;
    private final boolean failureReported;

    private WindowsDefenderScanOutput(String log, Map<String, VOLUME_STATE> volumes, Map<String, Integer> threats,
                                      Set<String> infectedFiles, boolean failureReported) {
        this.log = log;
        this.volumes = volumes;
        this.threats = threats;
        this.infectedFiles = infectedFiles;
        this.failureReported = failureReported;
    }

    /**
     * Reads the scan log of the volumes (drive letters). The infected files found by the
     * integration, when given, mark the volumes they lie on as infected.
     */
    public static WindowsDefenderScanOutput parse(List<String> volumes, String scanLog, Set<String> infectedFiles) {
        final String text = scanLog == null ? "" : scanLog;
        final Map<String, Integer> found = new LinkedHashMap<>();
        final Set<String> failed = new LinkedHashSet<>();
        boolean failure = false;
        for (String rawLine : text.split("\\r?\\n")) {
            final String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            Matcher result = PATTERN_RESULT.matcher(line);
            if (result.find()) {
                final String letter = result.group(1).toUpperCase(Locale.ROOT);
                final int count = "no".equalsIgnoreCase(result.group(2)) ? 0 : Integer.parseInt(result.group(2));
                found.merge(letter, count, Integer::sum);
                continue;
            }
            if (PATTERN_FAILURE.matcher(line).find()) {
                failure = true;
                Matcher drive = PATTERN_DRIVE.matcher(line);
                while (drive.find()) {
                    failed.add(drive.group(1).toUpperCase(Locale.ROOT));
                }
            }
        }

        final Set<String> files = infectedFiles == null ? Collections.emptySet() : new LinkedHashSet<>(infectedFiles);
        final Map<String, VOLUME_STATE> states = new LinkedHashMap<>();
        for (String volume : volumes) {
            final String letter = volume.trim().substring(0, 1).toUpperCase(Locale.ROOT);
            final Integer count = found.get(letter);
            final boolean hasInfectedFile = files.stream()
                    .anyMatch(file -> file.toUpperCase(Locale.ROOT).startsWith(letter + ":"));
            final VOLUME_STATE state;
            if (count == null || failed.contains(letter)) {
                // no result line: the scan of the volume did not finish
                state = hasInfectedFile ? VOLUME_STATE.INFECTED : VOLUME_STATE.INCOMPLETE;
            } else if (count > 0 || hasInfectedFile) {
                state = VOLUME_STATE.INFECTED;
            } else {
                state = VOLUME_STATE.CLEAN;
            }
            states.put(letter, state);
        }
        return new WindowsDefenderScanOutput(text, states, found, files, failure);
    }

    /**
     * The scan log with one summary line per volume appended.
     */
    public String getLog() {
        final StringBuilder sb = new StringBuilder(log);
        if (!log.isEmpty() && !log.endsWith("\n")) {
            sb.append("\r\n");
        }
        for (Map.Entry<String, VOLUME_STATE> entry : volumes.entrySet()) {
            sb.append("Volume ").append(entry.getKey()).append(":\\ ")
                    .append(entry.getValue().name().toLowerCase(Locale.ROOT));
            Integer count = threats.get(entry.getKey());
            if (count != null && count > 0) {
                sb.append(", threats: ").append(count);
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public Map<String, VOLUME_STATE> getVolumes() {
        return Collections.unmodifiableMap(volumes);
    }

    public boolean hasIncompleteVolume() {
        return volumes.containsValue(VOLUME_STATE.INCOMPLETE);
    }

    public boolean hasInfectedVolume() {
        return volumes.containsValue(VOLUME_STATE.INFECTED);
    }

    /**
     * A short text for the log, for example "C:\ clean, D:\ incomplete (failure reported)".
     */
    public String describe() {
        final List<String> parts = new ArrayList<>();
        for (Map.Entry<String, VOLUME_STATE> entry : volumes.entrySet()) {
            parts.add(entry.getKey() + ":\\ " + entry.getValue().name().toLowerCase(Locale.ROOT));
        }
        String text = parts.isEmpty() ? "no volumes" : String.join(", ", parts);
        if (!infectedFiles.isEmpty()) {
            text += ", infected files: " + infectedFiles.size();
        }
        return failureReported ? text + " (failure reported)" : text;
    }
}
