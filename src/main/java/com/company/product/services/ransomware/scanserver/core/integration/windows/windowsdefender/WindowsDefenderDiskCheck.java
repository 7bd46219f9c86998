/*
 * Builds PowerShell command lines that report which disks back the given drive-letter volumes, the
 * iSCSI sessions holding those disks, and the System log's disk and iSCSI events, then parses
 * their output and turns it into a verdict of OK, LOST, INTERRUPTED or UNKNOWN. The calls come in
 * order. buildProbeCommand's output first goes to verifyProbe. buildCheckCommand then reads events
 * starting from the probe's last record. Finally verify compares the two outputs. Both outputs are
 * parsed by State from lines that start with the marker constants below. Any failed read or
 * malformed line pushes the result towards UNKNOWN.
 */
package com.company.product.services.ransomware.scanserver.core.integration.windows.windowsdefender;

import com.company.product.services.ransomware.scanserver.core.integration.AntivirusScanIntegration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Holds only static members, so it keeps no state between a probe and a check; the caller must
 * keep the probe output and pass it again.
 */
public final class WindowsDefenderDiskCheck {

    /**
     * Each item line the script prints through O starts with this marker plus one space;
     * State.read only parses lines with that prefix and ignores any other output.
     */
    static final String LINE = "EXAMPLECO_DISK";
    /**
     * Starts with LINE but is followed by an underscore, so a failure line never matches the item
     * prefix and only sets the failed flag.
     */
    static final String LINE_FAIL = "EXAMPLECO_DISK_FAIL";
    static final String LINE_STATE_DONE = "EXAMPLECO_DISK_STATE_DONE";
    static final String LINE_EVENTS_DONE = "EXAMPLECO_DISK_EVENTS_DONE";

    // System log event ids of the disk driver and of the iSCSI initiator that are reported
    private static final String DISK_EVENT_IDS = "7,11,51,153,157";
    /**
     * Both id lists are pasted into the script as PowerShell array literals, so they must stay
     * comma-separated integers with no spaces.
     */
    private static final String ISCSI_EVENT_IDS = "1,7,9,20,34,39,49,63";
    /**
     * Printed for an empty list, a missing target name or a missing base time; texts turns it into
     * an empty set and the base item turns it into a null time.
     */
    private static final String NONE = "-";
    /**
     * Printed in event lines when no disk number, target or address was found; readEvent turns it
     * into null.
     */
    private static final String UNKNOWN_VALUE = "?";
    /**
     * Parsed into a null disk set, which makes scanSessions select every session for that volume.
     */
    private static final String ALL_DISKS = "*";
    /**
     * matches() needs the whole string to be one ASCII letter, so "C:" or "CD" is rejected.
     */
    private static final Pattern PATTERN_LETTER = Pattern.compile("[A-Za-z]");

    // O prints a state line, F reports a failed read, J joins a list or prints NONE when it is empty
    private static final String SCRIPT_HEAD =
            "$ErrorActionPreference='Stop';"
            + "function O($s){'" + LINE + " '+$s};"
            + "function F($q,$e){'" + LINE_FAIL + " '+$q+' '+($e.Exception.Message -replace '\\s+',' ')};"
            + "function J($x){if(@($x).Count){(@($x)|Sort-Object -Unique) -join ','}else{'" + NONE + "'}};";

    // Reads the last System log record, the device and the disks of each volume in $L and the iSCSI sessions
    private static final String SCRIPT_STATE =
            // each read reports its own failure
            "try{"
            + "$e=Get-WinEvent -LogName System -MaxEvents 1;"
            + "O('rec '+$e.RecordId+' '+$e.TimeCreated.ToFileTimeUtc())"
            + "}catch{F 'rec' $_};"
            + "try{"
            + "foreach($v in @(Get-WmiObject Win32_Volume)){"
            + "if($v.DriveLetter){$d=$v.DriveLetter.Substring(0,1);"
            + "if($L -contains $d){O('vol '+$d.ToUpper()+' '+$v.DeviceID)}}}"
            + "}catch{F 'vol' $_};"
            + "try{"
            // volumes without a partition mapping are reported as ALL_DISKS
            + "$m=@{};"
            + "foreach($p in @(Get-WmiObject Win32_LogicalDiskToPartition)){"
            + "if(($p.Dependent -match 'DeviceID=\\x22([A-Za-z]):') -and ($L -contains $Matches[1])){"
            + "$d=$Matches[1].ToUpper();"
            + "if($p.Antecedent -match 'Disk #(\\d+),'){if(-not $m.ContainsKey($d)){$m[$d]=@()};$m[$d]+=$Matches[1]}}};"
            + "foreach($d in $L){"
            + "if($m.ContainsKey($d.ToUpper())){O('disks '+$d.ToUpper()+' '+(J $m[$d.ToUpper()]))}"
            + "else{O('disks '+$d.ToUpper()+' " + ALL_DISKS + "')}}"
            + "}catch{F 'disks' $_};"
            + "try{"
            + "foreach($s in @(Get-WmiObject -Namespace root\\WMI -Class MSiSCSIInitiator_SessionClass)){"
            + "$c=@();$a=@();$n=@();"
            + "foreach($x in @($s.ConnectionInformation)){if($x){$c+=$x.ConnectionId;$a+=$x.TargetAddress}};"
            + "foreach($x in @($s.Devices)){if($x){$n+=$x.DeviceNumber}};"
            // an empty target name is reported as NONE so the line keeps its field count
            + "$t=$s.TargetName;if(-not $t){$t='" + NONE + "'};"
            + "O('sess '+$s.SessionId+' '+$t+' '+(J $c)+' '+(J $a)+' '+(J $n))"
            + "}}catch{F 'sess' $_};"
            // marks the end of the state part
            + "'" + LINE_STATE_DONE + "';";

    // Lists the disk and iSCSI events recorded after $R, the time of record $R and the oldest record number
    private static final String SCRIPT_EVENTS =
            "try{"
            + "$q='*[System[(Provider[@Name=''disk''] or Provider[@Name=''iScsiPrt'']) and EventRecordID>'+$R+']]';"
            + "$ev=@();"
            // no matching events is not a failed read
            + "try{$ev=@(Get-WinEvent -LogName System -FilterXPath $q)}"
            + "catch{if($_.FullyQualifiedErrorId -notlike 'NoMatchingEventsFound*'){throw}};"
            // the time of record $R, NONE when the record is no longer in the log
            + "$w='" + NONE + "';"
            + "try{$w=(Get-WinEvent -LogName System -MaxEvents 1 -FilterXPath ('*[System[EventRecordID='+$R+']]'))"
            + ".TimeCreated.ToFileTimeUtc()}"
            + "catch{if($_.FullyQualifiedErrorId -notlike 'NoMatchingEventsFound*'){throw}};"
            + "O('base '+$w);"
            + "foreach($e in $ev){"
            + "$i=$e.Id;$r=$e.RecordId;"
            + "if($e.ProviderName -eq 'disk'){"
            + "if(@(" + DISK_EVENT_IDS + ") -contains $i){"
            + "$k='" + UNKNOWN_VALUE + "';"
            + "if(@($e.Properties).Count -and ([string]$e.Properties[0].Value -match 'Harddisk(\\d+)')){$k=$Matches[1]};"
            + "O('ev disk '+$r+' '+$i+' '+$k)}"
            + "}elseif(@(" + ISCSI_EVENT_IDS + ") -contains $i){"
            + "$t=[string]$e.ToXml();"
            + "if($t -match '<Binary>([0-9A-Fa-f]+)</Binary>'){"
            // the binary event data is decoded as ASCII and UTF-16 to find the target and the address
            + "$h=$Matches[1];$y=New-Object byte[] ($h.Length/2);"
            + "for($k=0;$k -lt $y.Length;$k++){$y[$k]=[Convert]::ToByte($h.Substring(2*$k,2),16)};"
            + "$t+=' '+[Text.Encoding]::ASCII.GetString($y)+' '+[Text.Encoding]::Unicode.GetString($y);"
            // UTF-16 text may also start at an odd byte offset
            + "if($y.Length -gt 2){$t+=' '+[Text.Encoding]::Unicode.GetString($y,1,$y.Length-1)}};"
            + "$g='" + UNKNOWN_VALUE + "';$p='" + UNKNOWN_VALUE + "';"
            + "if($t -match '(iqn\\.[A-Za-z0-9.:-]+|eui\\.[0-9A-Fa-f]+)'){$g=$Matches[1]};"
            + "if($t -match '(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})'){$p=$Matches[1]};"
            + "O('ev iscsi '+$r+' '+$i+' '+$g+' '+$p)}};"
            // the oldest record shows whether records after $R have been dropped from the log
            + "'" + LINE_EVENTS_DONE + " '+(Get-WinEvent -LogName System -MaxEvents 1 -Oldest).RecordId"
            + "}catch{F 'ev' $_}";

    private WindowsDefenderDiskCheck() {
    }

    /**
     * Declares $L before the script head because the state script reads it; the output ends with
     * LINE_STATE_DONE only if the script runs to its end.
     */
    public static String buildProbeCommand(List<String> volumes) {
        return wrap(lettersVariable(volumes) + SCRIPT_HEAD + SCRIPT_STATE);
    }

    /**
     * The check repeats the state part so that verify can compare volumes, disks and sessions with
     * the probe; it also reads events after the probe's record.
     */
    public static String buildCheckCommand(List<String> volumes, String probeOutput) {
        // the events are read from the last record seen by the probe
        final State probe = State.parse(probeOutput);
        // The record is null when the probe printed no rec line, for example because reading the
        // System log failed.
        if (probe.record == null) {
            throw new IllegalArgumentException("The disk state probe has no event log record number");
        }
        // $R is a parsed Long, so only digits (and perhaps a sign) reach the script; the events
        // part relies on it in its filter and in the base lookup.
        return wrap(lettersVariable(volumes) + "$R=" + probe.record + ";"
                + SCRIPT_HEAD + SCRIPT_STATE + SCRIPT_EVENTS);
    }

    /**
     * Example: ["c", "D"] gives "$L=@('C','D');" and an empty list gives "$L=@();". A null or
     * non-letter entry throws before any command is built, so only a single letter ever appears
     * inside the quotes.
     */
    private static String lettersVariable(List<String> volumes) {
        // only single drive letters are put into the command
        final List<String> letters = new ArrayList<>();
        for (String volume : volumes) {
            if (volume == null || !PATTERN_LETTER.matcher(volume).matches()) {
                throw new IllegalArgumentException("Not a drive letter: " + volume);
            }
            letters.add("'" + volume.toUpperCase(Locale.ROOT) + "'");
        }
        return "$L=@(" + String.join(",", letters) + ");";
    }

    /**
     * The whole script is one double-quoted -Command argument, so the scripts contain no double
     * quote; the partition pattern writes that character as \x22.
     */
    private static String wrap(String script) {
        return "powershell -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command \"" + script + "\"";
    }

    /**
     * The verdict is OK only when all of these hold. The probe is readable. Every volume has both
     * a vol and a disks line. At least one iSCSI session holds the scanned disks. Otherwise the
     * verdict is UNKNOWN, never LOST or INTERRUPTED. An empty volume list also gives UNKNOWN,
     * because no session is selected.
     */
    public static AntivirusScanIntegration.DiskStateVerdict verifyProbe(List<String> volumes,
                                                                        String probeOutput) {
        final State probe = State.parse(probeOutput);
        return isReadable(probe) && hasEveryVolume(probe, volumes) && !scanSessions(probe, volumes).isEmpty()
                ? AntivirusScanIntegration.DiskStateVerdict.OK
                : AntivirusScanIntegration.DiskStateVerdict.UNKNOWN;
    }

    public static AntivirusScanIntegration.DiskStateVerdict verify(List<String> volumes,
                                                                   String probeOutput, String checkOutput) {
        final State probe = State.parse(probeOutput);
        final State check = State.parse(checkOutput);
        // The order matters: isSameLog unboxes both record numbers, and the checks before it
        // ensure that neither is null.
        if (verifyProbe(volumes, probeOutput) != AntivirusScanIntegration.DiskStateVerdict.OK
                || !isReadable(check) || !check.eventsDone || !isSameLog(probe, check)) {
            return AntivirusScanIntegration.DiskStateVerdict.UNKNOWN;
        }

        boolean lost = false;
        boolean interrupted = false;
        boolean unknown = false;

        // the scanned volumes: were they changed, did they disappear?
        if (!hasEveryVolume(check, volumes)) {
            lost = true;
        } else {
            // Objects.equals treats two unknown disk sets, both null from ALL_DISKS, as equal; the
            // TreeSets compare by content.
            for (String volume : upper(volumes)) {
                if (!Objects.equals(probe.volumes.get(volume), check.volumes.get(volume))
                        || !Objects.equals(probe.disks.get(volume), check.disks.get(volume))) {
                    // the device or the disks of the volume changed
                    lost = true;
                }
            }
        }

        // the sessions holding the scanned disks
        final Map<String, Session> sessions = scanSessions(probe, volumes);
        final Set<Integer> scanDisks = new HashSet<>();
        final Set<String> scanTargets = new HashSet<>();
        final Set<String> scanAddresses = new HashSet<>();
        for (Session session : sessions.values()) {
            scanDisks.addAll(session.devices);
            scanTargets.add(session.target);
            scanAddresses.addAll(session.addresses);
        }
        // Sessions are matched by session id. Gaining disks is allowed, but losing any disk,
        // changing the target or vanishing means LOST. Changed connection ids on an otherwise
        // equal session only mean INTERRUPTED.
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            final Session before = entry.getValue();
            final Session after = check.sessions.get(entry.getKey());
            if (after == null || !before.target.equals(after.target)
                    || !after.devices.containsAll(before.devices)) {
                // the session is gone, has another target or lost some of its disks
                lost = true;
            } else if (!before.connections.equals(after.connections)) {
                // the same session with other connections
                interrupted = true;
            }
        }

        // only the events after the probe record count
        for (Event event : check.events) {
            // Records up to the probe record were already in the log when the probe ran, so they
            // say nothing about the scan.
            if (event.record <= probe.record) {
                continue;
            }
            // A disk event's Harddisk number is compared with the sessions' device numbers. A disk
            // event on an unrelated disk is ignored, but one whose number could not be read makes
            // the result UNKNOWN.
            if (event.disk) {
                if (event.diskNumber == null) {
                    unknown = true;
                } else if (scanDisks.contains(event.diskNumber)) {
                    lost = true;
                }
            } else if (event.target != null) {
                // targets match when one is a prefix of the other
                if (isScanTarget(event.target, scanTargets)) {
                    interrupted = true;
                }
            } else if (event.address != null) {
                // otherwise by the target address
                if (scanAddresses.contains(event.address)) {
                    interrupted = true;
                }
            } else {
                // the event names neither a target nor an address
                unknown = true;
            }
        }

        // Precedence is LOST over INTERRUPTED over UNKNOWN; OK needs all three flags to be false.
        if (lost) {
            return AntivirusScanIntegration.DiskStateVerdict.LOST;
        } else if (interrupted) {
            return AntivirusScanIntegration.DiskStateVerdict.INTERRUPTED;
        } else {
            return unknown
                    ? AntivirusScanIntegration.DiskStateVerdict.UNKNOWN
                    : AntivirusScanIntegration.DiskStateVerdict.OK;
        }
    }

    /**
     * The comparison ignores case under the root locale; an empty set of scan targets never
     * matches.
     */
    private static boolean isScanTarget(String target, Set<String> scanTargets) {
        final String name = target.toLowerCase(Locale.ROOT);
        for (String scanTarget : scanTargets) {
            final String scanName = scanTarget.toLowerCase(Locale.ROOT);
            if (scanName.startsWith(name) || name.startsWith(scanName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If record $R is gone, baseTime is null and cannot equal the probe time. Example: probe
     * record 1000 with oldest 990 passes. Oldest 1005 fails, because records 1001 to 1004 may have
     * been dropped unseen.
     */
    private static boolean isSameLog(State probe, State check) {
        // the probe record still has the same time, the log has not gone back, and no record after the
        // probe record has been dropped from the log
        return check.baseRead
                && java.util.Objects.equals(probe.recordTime, check.baseTime)
                && check.record >= probe.record
                && check.oldest != null && check.oldest <= probe.record + 1;
    }

    /**
     * Requires no failure line, no malformed line, the state end marker and a rec line.
     */
    private static boolean isReadable(State state) {
        return !state.failed && !state.malformed && state.stateDone && state.record != null;
    }

    /**
     * A volume whose disks line was ALL_DISKS still counts as present, because containsKey sees
     * the key even though its value is null.
     */
    private static boolean hasEveryVolume(State state, List<String> volumes) {
        for (String volume : upper(volumes)) {
            if (!state.volumes.containsKey(volume) || !state.disks.containsKey(volume)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: for volumes C and D, probe disks are C→{1} and D→{2}. Session s1 holds {1} and s2
     * holds {3}. That selects only s1, and since disk 2 is held by no session, the result is
     * empty. If session s3 held {2}, the result would be s1 and s3. An unknown disk set selects
     * every session, but the known disks must still be covered.
     */
    private static Map<String, Session> scanSessions(State probe, List<String> volumes) {
        final Set<Integer> disks = new HashSet<>();
        boolean all = false;
        for (String volume : upper(volumes)) {
            final Set<Integer> volumeDisks = probe.disks.get(volume);
            if (volumeDisks == null) {
                // the disks of the volume are not known: every session counts
                all = true;
            } else {
                disks.addAll(volumeDisks);
            }
        }
        final Map<String, Session> sessions = new LinkedHashMap<>();
        final Set<Integer> held = new HashSet<>();
        for (Map.Entry<String, Session> entry : probe.sessions.entrySet()) {
            final Session session = entry.getValue();
            if (all || !Collections.disjoint(session.devices, disks)) {
                sessions.put(entry.getKey(), session);
                held.addAll(session.devices);
            }
        }
        // empty when a scanned disk is held by no session
        return held.containsAll(disks) ? sessions : Collections.emptyMap();
    }

    /**
     * Keys in State are upper-cased by putOnce, so the lookups need upper-case letters too.
     */
    private static List<String> upper(List<String> volumes) {
        final List<String> letters = new ArrayList<>();
        for (String volume : volumes) {
            letters.add(volume.toUpperCase(Locale.ROOT));
        }
        return letters;
    }

    /**
     * Built from one sess line; the target may be NONE, and each set is a sorted TreeSet so that
     * equals compares content.
     */
    private static final class Session {

        private final String target;
        private final Set<String> connections;
        private final Set<String> addresses;
        private final Set<Integer> devices;

        private Session(String target, Set<String> connections, Set<String> addresses, Set<Integer> devices) {
            this.target = target;
            this.connections = connections;
            this.addresses = addresses;
            this.devices = devices;
        }
    }

    /**
     * disk is true for disk-driver events, which carry only diskNumber; iSCSI events carry target
     * and address instead. Null means the value was printed as UNKNOWN_VALUE.
     */
    private static final class Event {

        private final long record;
        private final boolean disk;
        private final Integer diskNumber;
        private final String target;
        private final String address;

        private Event(long record, boolean disk, Integer diskNumber, String target, String address) {
            this.record = record;
            this.disk = disk;
            this.diskNumber = diskNumber;
            this.target = target;
            this.address = address;
        }
    }

    /**
     * The boxed fields stay null when their line never appeared, and booleans start false, so a
     * missing line counts as not read.
     */
    private static final class State {

        /**
         * The newest System log record when the state part ran; recordTime is its creation time as
         * a UTC file time.
         */
        private Long record;
        private Long recordTime;
        /**
         * The check's time for record $R; it is compared with the probe's recordTime to confirm
         * that the same log is still in use.
         */
        private Long baseTime;
        private boolean baseRead;
        /**
         * The oldest record number still in the log, taken from the events end line.
         */
        private Long oldest;
        private boolean failed;
        private boolean malformed;
        private boolean stateDone;
        private boolean eventsDone;
        private final Map<String, String> volumes = new HashMap<>();
        private final Map<String, Set<Integer>> disks = new HashMap<>();
        private final Map<String, Session> sessions = new LinkedHashMap<>();
        private final List<Event> events = new ArrayList<>();

        /**
         * Lines are split on LF or CRLF and trimmed. A RuntimeException from any line, such as a
         * bad number, a wrong field count or a missing field, marks the output malformed, but
         * parsing continues. Empty output yields no end marker, so it is not readable.
         */
        private static State parse(String output) {
            final State state = new State();
            if (output == null) {
                // missing output is treated as malformed
                state.malformed = true;
                return state;
            }
            for (String rawLine : output.split("\\r?\\n")) {
                final String line = rawLine.trim();
                try {
                    state.read(line);
                } catch (RuntimeException ignored) {
                    // a line that cannot be parsed makes the output malformed
                    state.malformed = true;
                }
            }
            return state;
        }

        /**
         * The end markers are checked before the item prefix; LINE_STATE_DONE must match exactly.
         */
        private void read(String line) {
            if (line.startsWith(LINE_FAIL)) {
                failed = true;
            } else if (line.equals(LINE_STATE_DONE)) {
                stateDone = true;
            } else if (line.startsWith(LINE_EVENTS_DONE)) {
                // the oldest record number follows the end marker
                oldest = Long.valueOf(line.substring(LINE_EVENTS_DONE.length()).trim());
                eventsDone = true;
            } else if (line.startsWith(LINE + " ")) {
                // A field that contains whitespace changes the field count, so expect throws and
                // the output becomes malformed.
                readItem(line.substring(LINE.length() + 1).trim().split("\\s+"));
            }
        }

        private void readItem(String[] item) {
            switch (item[0]) {
                case "rec":
                    // A duplicate rec line sets malformed, and the later value overwrites the
                    // earlier one.
                    expect(item, 3);
                    // a second record line makes the output malformed
                    if (record != null) {
                        malformed = true;
                    }
                    record = Long.valueOf(item[1]);
                    recordTime = Long.valueOf(item[2]);
                    break;
                case "base":
                    expect(item, 2);
                    if (baseRead) {
                        malformed = true;
                    }
                    // NONE means record $R was no longer in the log; baseRead still records that
                    // the line was seen.
                    baseTime = NONE.equals(item[1]) ? null : Long.valueOf(item[1]);
                    baseRead = true;
                    break;
                case "vol":
                    expect(item, 3);
                    putOnce(volumes, item[1], item[2]);
                    break;
                case "disks":
                    expect(item, 3);
                    // ALL_DISKS: the disks of the volume are not known
                    putOnce(disks, item[1], ALL_DISKS.equals(item[2]) ? null : numbers(item[2]));
                    break;
                case "sess":
                    expect(item, 6);
                    // The key is the session id; the fields are target, connection ids, target
                    // addresses and device numbers.
                    putOnce(sessions, item[1], new Session(item[2], texts(item[3]), texts(item[4]), numbers(item[5])));
                    break;
                case "ev":
                    readEvent(item);
                    break;
                default:
                    // unknown item
                    malformed = true;
                    break;
            }
        }

        /**
         * A bare "ev" item makes item[1] throw, which parse turns into malformed. The event id in
         * item[3] is checked only for presence and is not stored.
         */
        private void readEvent(String[] item) {
            if ("disk".equals(item[1])) {
                expect(item, 5);
                events.add(new Event(Long.parseLong(item[2]), true,
                        UNKNOWN_VALUE.equals(item[4]) ? null : Integer.valueOf(item[4]), null, null));
            } else if ("iscsi".equals(item[1])) {
                expect(item, 6);
                events.add(new Event(Long.parseLong(item[2]), false, null,
                        UNKNOWN_VALUE.equals(item[4]) ? null : item[4],
                        UNKNOWN_VALUE.equals(item[5]) ? null : item[5]));
            } else {
                malformed = true;
            }
        }

        /**
         * A duplicate key marks the output malformed, and the later value still replaces the
         * earlier one.
         */
        private <V> void putOnce(Map<String, V> map, String key, V value) {
            // a duplicated key makes the output malformed
            final String upperKey = key.toUpperCase(Locale.ROOT);
            if (map.containsKey(upperKey)) {
                malformed = true;
            }
            map.put(upperKey, value);
        }

        private static void expect(String[] item, int fields) {
            if (item.length != fields) {
                throw new IllegalArgumentException("Unexpected disk state line: " + String.join(" ", item));
            }
        }

        /**
         * Duplicates collapse and the order is sorted, so lists compare equal regardless of print
         * order.
         */
        private static Set<String> texts(String list) {
            return NONE.equals(list) ? new TreeSet<>() : new TreeSet<>(Arrays.asList(list.split(",")));
        }

        /**
         * Example: "3,1,3" gives {1, 3}, and NONE gives an empty set.
         */
        private static Set<Integer> numbers(String list) {
            final Set<Integer> numbers = new TreeSet<>();
            for (String number : texts(list)) {
                numbers.add(Integer.valueOf(number));
            }
            return numbers;
        }
    }
}
