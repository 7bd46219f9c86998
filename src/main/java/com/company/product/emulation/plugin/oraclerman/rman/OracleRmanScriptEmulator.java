package com.company.product.emulation.plugin.oraclerman.rman;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Emulates Oracle RMAN command-file execution. The script name is taken from
 * {@code "cmdFile=...\<script>.rman"} and the instance from
 * {@code "ORACLE_SID=<sid>"} in the command line:
 * <ul>
 *     <li>{@code backup-diff-incremental*.rman}: parses the level and backup name
 *     from the inline {@code USING} clause and records a completed backup set
 *     of that level.</li>
 *     <li>{@code list-savepoint.rman}: returns the recorded backup sets with
 *     their SCN.</li>
 * </ul>
 * All other scripts are accepted and produce no output. Of the SQL*Plus queries it answers the
 * completion time of the last backup set of a level, from the recorded backup sets.
 */
public final class OracleRmanScriptEmulator {

    /**
     * The lazy prefix skips the directory part, and [\w-] stops at separators. So
     * "cmdFile=C:\scripts\list-savepoint.rman" captures "list-savepoint.rman".
     */
    private static final Pattern SCRIPT_PATTERN = Pattern.compile("cmdFile=\\S*?([\\w-]+\\.rman)");
    private static final Pattern SID_PATTERN = Pattern.compile("ORACLE_SID=([\\w$#]+)");
    /**
     * {@code USING <level> '<backupName>'} - the level is "0" or "1".
     */
    private static final Pattern BACKUP_PARAMS_PATTERN = Pattern.compile("USING ([01]) '([^']+)'");
    /**
     * {@code sqlplus ... MAX(completion_time) ... FROM v$backup_set WHERE backup_type = 'I' AND incremental_level = <level>}.
     */
    private static final Pattern LAST_LEVEL_QUERY_PATTERN = Pattern.compile(
            "sqlplus .*MAX\\(completion_time\\).* FROM v\\$backup_set WHERE backup_type = 'I' AND incremental_level = (\\d)", Pattern.DOTALL);
    /**
     * The header row of a recorded backup set: its level and completion time.
     */
    private static final Pattern SET_LEVEL_TIME_PATTERN = Pattern.compile(
            "(?m)^\\d+ +Incr (\\d) .* (\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})$");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();

    private static final String BACKUP_SET_HEADER = "\nList of Backup Sets\n===================\n\n";

    private static final String BACKUP_SET = String.join("\n",
            "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
            "------- ---- -- ---------- ----------- ------------ -------------------",
            "{key}      Incr {lv}  1.00G      DISK        00:00:05     {time}",
            "        BP Key: {key}   Status: AVAILABLE  Compressed: NO  Tag: {tag}",
            "        Piece Name: /u01/app/oracle/fast_recovery_area/{sid}/backupset/o1_mf_nnnd{lv}_{key}.bkp",
            "  List of Datafiles in backup set {key}",
            "  File LV Type Ckp SCN    Ckp Time            Abs Fuz SCN Sparse Name",
            "  ---- -- ---- ---------- ------------------- ----------- ------ ----",
            "  1    {lv}  Incr {scn}    {time}              NO    /u01/app/oracle/oradata/{sid}/system01.dbf",
            "",
            "");

    /**
     * This is a relative path, resolved against the working directory.
     */
    private static final Path HISTORY_FOLDER = Paths.get("userdata", "emulator", "oraclerman");
    private static final Pattern KEY_PATTERN = Pattern.compile("BP Key: (\\d+)");
    /**
     * This also matches " Incr 0 " in the set header line. Those levels are only 0 or 1 and never
     * exceed a recorded SCN.
     */
    private static final Pattern SCN_PATTERN = Pattern.compile(" Incr (\\d+) ");

    private OracleRmanScriptEmulator() {
        // prevents instantiation
    }

    /**
     * @param host        host the Oracle database is installed on; identifies the emulated instance
     * @param commandLine command line starting the RMAN script
     * @return the emulated RMAN or SQL*Plus output (possibly "") or {@code null} if the command neither starts an RMAN script
     *         nor runs a query answered here
     */
    public static String execute(String host, String commandLine) {
        return execute(HISTORY_FOLDER, host, commandLine);
    }

    /**
     * Same as the public method, with the history folder passed in. Returns null only when neither
     * a cmdFile nor an answered query is found.
     */
    static String execute(Path historyFolder, String host, String commandLine) {
        String script = find(SCRIPT_PATTERN, commandLine);
        String queriedLevel = find(LAST_LEVEL_QUERY_PATTERN, commandLine);
        if (script == null && queriedLevel == null) {
            return null;
        }
        String sid = find(SID_PATTERN, commandLine);
        // The instance owning the backups is identified by the host and the database
        // running in it.
        Path history = historyFolder.resolve((host + "_" + (sid != null ? sid : "EMU")).replaceAll("[^\\w.-]", "_") + ".txt");
        if (script == null) {
            return lastCompletionTime(history, queriedLevel);
        }
        // This is a prefix match on "backup-diff-incremental", so suffixed script names are also
        // treated as backups.
        if (script.startsWith("backup-diff-incremental.rman".replace(".rman", ""))) {
            return backup(history, sid, commandLine);
        }
        if (script.equals("list-savepoint.rman")) {
            // The header is always present, even when no backup was recorded.
            return BACKUP_SET_HEADER + readHistory(history);
        }
        return "";
    }

    /**
     * Static synchronization serializes read, compute and append, so concurrent backups cannot
     * reuse a key.
     */
    private static synchronized String backup(Path history, String sid, String commandLine) {
        Matcher params = BACKUP_PARAMS_PATTERN.matcher(commandLine);
        // Without a USING clause nothing is recorded.
        if (!params.find()) {
            return "";
        }
        String recorded = readHistory(history);
        long now = System.currentTimeMillis();
        // Keys and SCNs grow with time and always exceed the recorded ones.
        String key = String.valueOf(Math.max(now, maxValue(KEY_PATTERN, recorded) + 1));
        // SCNs scale milliseconds by 1000. For example, now = 1700000000000 gives
        // 1700000000000000, well inside long range.
        long scn = Math.max(now * 1000, maxValue(SCN_PATTERN, recorded) + 1000);
        String time = TIME_FORMAT.print(now);
        // String.replace substitutes every occurrence of each placeholder.
        String backupSet = BACKUP_SET
                .replace("{key}", key)
                .replace("{lv}", params.group(1))
                .replace("{time}", time)
                .replace("{tag}", params.group(2))
                .replace("{sid}", sid != null ? sid : "EMU")
                .replace("{scn}", String.valueOf(scn));
        // The set is recorded before the output is returned, so a later list-savepoint shows it.
        appendHistory(history, backupSet);
        return "Starting backup at " + time + "\nFinished backup at " + time + "\n" + BACKUP_SET_HEADER + backupSet;
    }

    /**
     * The query's one row: the latest completion time of the recorded backup sets of the level, or
     * no row when there is none.
     */
    private static String lastCompletionTime(Path history, String level) {
        String last = null;
        Matcher set = SET_LEVEL_TIME_PATTERN.matcher(readHistory(history));
        while (set.find()) {
            if (set.group(1).equals(level) && (last == null || set.group(2).compareTo(last) > 0)) {
                last = set.group(2);
            }
        }
        return last == null ? "" : last + "\n";
    }

    private static synchronized void appendHistory(Path history, String backupSet) {
        try {
            Files.createDirectories(history.getParent());
            Files.writeString(history, backupSet, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized String readHistory(Path history) {
        try {
            // A missing file reads as "". The first backup then starts from maximum 0.
            return Files.exists(history) ? Files.readString(history, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long maxValue(Pattern pattern, String text) {
        long max = 0;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            max = Math.max(max, Long.parseLong(matcher.group(1)));
        }
        // Returns 0 when nothing matches.
        return max;
    }

    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
