package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Works on Oracle databases through RMAN and SQL*Plus, run as the discovery item's OS user by the
 * transporter deployed on the database host. Queries print one row per line with the values
 * separated by '|'.
 */
@Service
public class OracleRmanDatabaseService {

    /**
     * Prefix of the tags of the backups that the product takes.
     */
    public static final String BACKUP_TAG_PREFIX = "NBR_";

    private static final String FIELD_SEPARATOR = "|";
    private static final String TIME_FORMAT = "YYYY-MM-DD HH24:MI:SS";
    private static final DateTimeFormatter TIME_PARSER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final String SQL_SETTINGS = "SET HEADING OFF FEEDBACK OFF PAGESIZE 0 LINESIZE 32767 TRIMSPOOL ON VERIFY OFF";

    private static final String RMAN = "rman target /";
    private static final String SQLPLUS = "sqlplus -S / as sysdba";
    /**
     * The folder (on Linux, the name prefix of a private folder made for each run), in the temporary
     * folder of the database host, that RMAN command files are written to before RMAN runs them.
     */
    private static final String COMMAND_FILE_FOLDER = "nbr_rman";
    private static final String BACKUP_COMMAND_FILE = "backup-diff-incremental.rman";
    private static final String LIST_COMMAND_FILE = "list-savepoint.rman";
    private static final Pattern BACKUP_SET_PATTERN = Pattern.compile("BS Key");
    private static final Pattern TAG_PATTERN = Pattern.compile("Tag: (\\S+)");
    private static final Pattern PIECE_PATTERN = Pattern.compile("Piece Name: (\\S+)");
    /**
     * A datafile row of a backup set: file number, level, type, checkpoint SCN and time.
     */
    private static final Pattern DATAFILE_PATTERN = Pattern.compile(
            "(?m)^\\s*\\d+\\s+\\d\\s+\\w+\\s+(\\d+)\\s+(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");

    /**
     * Seconds a command may run; backups of large databases take long.
     */
    private static final int COMMAND_TIMEOUT = 24 * 60 * 60;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    /**
     * Reads the state, name, size, version and time zone of the database and stores them, marking
     * it NORMAL; with withSavepoints its savepoints are brought in line with its backups too.
     */
    public OracleRmanDatabase discover(DiscoverOracleRmanDatabaseRequest request, boolean withSavepoints) throws OracleRmanDiscoveryServiceException {
        final OracleRmanDatabase database = request.getOracleRmanDatabase();
        List<String[]> rows = query(database, "SELECT d.name || '|' || d.open_mode || '|' || i.version || '|' || dbtimezone"
                + " || '|' || (SELECT NVL(SUM(bytes), 0) FROM v$datafile) FROM v$database d, v$instance i;", 5);
        try {
            OracleRmanDatabase stored = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    OracleRmanDatabase local = gr.reattach(database);
                    if (!rows.isEmpty()) {
                        String[] row = rows.get(0);
                        local.setDatabaseName(row[0]).setState(toState(row[1])).setVersion(row[2]).setTimezone(row[3])
                                .setSize(toLong(row[4]));
                    }
                    local.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(Hierarchical.CONDITION.NORMAL);
                    return (T) gr.save(local);
                }
            });
            if (withSavepoints) {
                discoverSavepoints(stored);
            }
            return stored;
        } catch (OracleRmanDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * The incarnations of the database.
     */
    public List<OracleRmanDatabaseIncarnation> getDatabaseIncarnations(OracleRmanDatabase database, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        List<OracleRmanDatabaseIncarnation> incarnations = new ArrayList<>();
        for (String[] row : query(database, "SELECT incarnation# || '|' || resetlogs_change# || '|' || TO_CHAR(resetlogs_time, '"
                + TIME_FORMAT + "') FROM v$database_incarnation;", 3, stopListener)) {
            incarnations.add(new OracleRmanDatabaseIncarnation().setIncKey(toLong(row[0])).setResetScn(toLong(row[1]))
                    .setResetTime(toTime(row[2])));
        }
        return incarnations;
    }

    /**
     * The backups of the control file, oldest first: tag, backup piece, SCN and time.
     */
    public List<OracleRmanBackupInfo> getControlFileDatabaseBackups(OracleRmanDatabase database, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        List<OracleRmanBackupInfo> backups = new ArrayList<>();
        for (String[] row : query(database, "SELECT p.tag || '|' || p.handle || '|' || d.checkpoint_change# || '|' || TO_CHAR(d.checkpoint_time, '"
                + TIME_FORMAT + "') FROM v$backup_piece p, v$backup_datafile d WHERE d.set_stamp = p.set_stamp"
                + " AND d.set_count = p.set_count AND d.file# = 0 AND p.status = 'A' ORDER BY d.checkpoint_time;", 4, stopListener)) {
            backups.add(new OracleRmanBackupInfo().setName(row[0]).setBackupPiece(row[1]).setScn(toLong(row[2]))
                    .setScnTime(toTime(row[3])));
        }
        return backups;
    }

    /**
     * The highest SCN that a control file backup covers, 0 when there is none.
     */
    public Long getLatestControlFileScn(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        List<String[]> rows = query(database, "SELECT NVL(MAX(checkpoint_change#), 0) FROM v$backup_datafile WHERE file# = 0;", 1,
                stopListener);
        return rows.isEmpty() ? 0L : toLong(rows.get(0)[0]);
    }

    /**
     * Shuts the database down and starts it mounted, as restores need.
     */
    public void shutdownDatabase(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        assertSucceeded(execute(database, SQLPLUS, "SHUTDOWN IMMEDIATE;\nSTARTUP MOUNT;\nEXIT;", stopListener));
    }

    /**
     * Opens a mounted database.
     */
    public void openDatabase(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        assertSucceeded(execute(database, SQLPLUS, "ALTER DATABASE OPEN;\nEXIT;", stopListener));
    }

    /**
     * Makes the incarnation the current one.
     */
    public void resetIncarnationDatabase(OracleRmanDatabase database, Long incarnation, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        assertSucceeded(execute(database, RMAN, "RESET DATABASE TO INCARNATION " + incarnation + ";\nEXIT;", stopListener));
    }

    /**
     * Checks, without restoring anything, that the backups can restore the database: to the SCN
     * when one is given, in the reset incarnation when it differs from the current one.
     */
    public ExecuteCommandResponse validateRestoreDatabase(OracleRmanDatabase database, Long recoverScn, Long currentIncarnationKey,
            Long resetIncarnationKey, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        StringBuilder script = new StringBuilder();
        if (resetIncarnationKey != null && resetIncarnationKey > 0 && !resetIncarnationKey.equals(currentIncarnationKey)) {
            script.append("RESET DATABASE TO INCARNATION ").append(resetIncarnationKey).append(";\n");
        }
        script.append("RUN {\n");
        if (recoverScn != null) {
            script.append("SET UNTIL SCN ").append(recoverScn).append(";\n");
        }
        script.append("RESTORE DATABASE VALIDATE;\n}\nEXIT;");
        return execute(database, RMAN, script.toString(), stopListener);
    }

    /**
     * Backs the database up under the tag: level 0 for a full backup, level 1 otherwise, with the
     * archived logs when asked (deleting them once backed up when truncation is asked too). RMAN runs
     * the backup command file with the level and the tag as its arguments.
     */
    public ExecuteCommandResponse backupDatabase(OracleRmanDatabase database, boolean archivedLogBackup, boolean archivedLogTruncation,
            String backupTag, boolean fullBackup, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        StringBuilder script = new StringBuilder("BACKUP INCREMENTAL LEVEL &1 DATABASE TAG &2");
        if (archivedLogBackup) {
            script.append(" PLUS ARCHIVELOG");
            if (archivedLogTruncation) {
                script.append(" DELETE INPUT");
            }
        }
        script.append(";\nBACKUP CURRENT CONTROLFILE TAG &2;\nEXIT;");
        return execute(database, RMAN, script.toString(),
                BACKUP_COMMAND_FILE + " USING " + (fullBackup ? 0 : 1) + " '" + backupTag + "'", stopListener);
    }

    /**
     * Deletes the backups that the database's RMAN retention policy makes obsolete.
     */
    public ExecuteCommandResponse applyDatabaseRetentionPolicy(OracleRmanDatabase database, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        return execute(database, RMAN, "DELETE NOPROMPT OBSOLETE;\nEXIT;", stopListener);
    }

    /**
     * The completion time of the last full (level 0) backup of the database, null when there is
     * none or it cannot be read.
     */
    public DateTime getLastFullBackupDate(OracleRmanDatabase database) {
        try {
            List<String[]> rows = query(database, "SELECT TO_CHAR(MAX(completion_time), '" + TIME_FORMAT
                    + "') FROM v$backup_set WHERE backup_type = 'I' AND incremental_level = 0;", 1);
            return rows.isEmpty() ? null : toTime(rows.get(0)[0]);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Brings the stored savepoints of the database in line with the product's backups on it, as the
     * RMAN list of its backup sets gives them: one savepoint per backup tag, with the highest SCN and
     * time that the backup covers. Savepoints whose backup is gone are removed.
     */
    public void discoverSavepoints(final OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        ExecuteCommandResponse response = execute(database, RMAN, "LIST BACKUP OF DATABASE;\nEXIT;", LIST_COMMAND_FILE, null);
        assertSucceeded(response);
        final Map<String, OracleRmanBackupInfo> backups = toBackups(response.getOutput());
        try {
            gr.write(() -> {
                OracleRmanDatabase local = gr.reattach(database);
                List<OracleRmanDatabaseSavepoint> savepoints = local.getSavepoints();
                for (Iterator<OracleRmanDatabaseSavepoint> it = savepoints.iterator(); it.hasNext();) {
                    OracleRmanDatabaseSavepoint savepoint = it.next();
                    OracleRmanBackupInfo backup = backups.remove(savepoint.getName());
                    if (backup == null) {
                        it.remove();
                    } else {
                        savepoint.setScn(backup.getScn()).setScnTime(backup.getScnTime()).setBackupPiece(backup.getBackupPiece());
                    }
                }
                for (OracleRmanBackupInfo backup : backups.values()) {
                    savepoints.add(new OracleRmanDatabaseSavepoint().setDatabase(local).setName(backup.getName()).setScn(backup.getScn())
                            .setScnTime(backup.getScnTime()).setBackupPiece(backup.getBackupPiece())
                            .setCreated(DatetimeUtils.getCurrentDatetime()));
                }
                gr.save(local);
            });
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * The product's backups (tags starting with the prefix) in an RMAN list of backup sets: per tag
     * its last backup piece and the highest checkpoint SCN and time of its datafiles.
     */
    static Map<String, OracleRmanBackupInfo> toBackups(String listOutput) {
        Map<String, OracleRmanBackupInfo> backups = new HashMap<>();
        if (listOutput == null) {
            return backups;
        }
        for (String backupSet : BACKUP_SET_PATTERN.split(listOutput)) {
            Matcher tag = TAG_PATTERN.matcher(backupSet);
            if (!tag.find() || !tag.group(1).startsWith(BACKUP_TAG_PREFIX)) {
                continue;
            }
            OracleRmanBackupInfo backup = backups.computeIfAbsent(tag.group(1), name -> new OracleRmanBackupInfo().setName(name));
            Matcher piece = PIECE_PATTERN.matcher(backupSet);
            while (piece.find()) {
                if (backup.getBackupPiece() == null || piece.group(1).compareTo(backup.getBackupPiece()) > 0) {
                    backup.setBackupPiece(piece.group(1));
                }
            }
            Matcher datafile = DATAFILE_PATTERN.matcher(backupSet);
            while (datafile.find()) {
                Long scn = toLong(datafile.group(1));
                if (scn != null && (backup.getScn() == null || scn > backup.getScn())) {
                    backup.setScn(scn).setScnTime(toTime(datafile.group(2)));
                }
            }
        }
        return backups;
    }

    private List<String[]> query(OracleRmanDatabase database, String sql, int columns) throws OracleRmanDiscoveryServiceException {
        return query(database, sql, columns, null);
    }

    /**
     * Runs the query in SQL*Plus and splits each output line that has the expected number of
     * values; other lines (blank ones, messages) are skipped.
     */
    private List<String[]> query(OracleRmanDatabase database, String sql, int columns, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        ExecuteCommandResponse response = execute(database, SQLPLUS, SQL_SETTINGS + "\n" + sql + "\nEXIT;", stopListener);
        assertSucceeded(response);
        List<String[]> rows = new ArrayList<>();
        if (response.getOutput() == null) {
            return rows;
        }
        for (String line : response.getOutput().split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] values = trimmed.split(java.util.regex.Pattern.quote(FIELD_SEPARATOR), -1);
            if (values.length == columns) {
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].trim();
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private static void assertSucceeded(ExecuteCommandResponse response) throws OracleRmanDiscoveryServiceException {
        if (response.isStopped()) {
            throw new OracleRmanDiscoveryServiceException("The command was stopped");
        }
        if (response.isFailed()) {
            String reason = OracleRmanUtils.getErrorReason(response.getOutput());
            throw new OracleRmanDiscoveryServiceException(reason != null ? reason : "The command failed");
        }
    }

    private ExecuteCommandResponse execute(final OracleRmanDatabase database, String tool, String script, final StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        return execute(database, tool, script, null, stopListener);
    }

    /**
     * Runs the tool with the script as its input, as the OS user of the database's discovery item,
     * on the transporter of the database host. With a command file (its name, then any USING
     * arguments) the script is written to that file and the tool runs it.
     */
    private ExecuteCommandResponse execute(final OracleRmanDatabase database, String tool, String script, String commandFile,
            final StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            final Object[] target = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    OracleRmanDiscoveryItem di = gr.reattach(database).getDiscoveryItem();
                    return (T) new Object[] {di.getType(), di.getDatabaseSid(), di.getOracleHome(), di.getOsUsername(), di.getOsPassword(),
                            oracleRmanTransporterHostService.getTransporterByDi(di)};
                }
            });
            OracleRmanDiscoveryItem.TYPE type = (OracleRmanDiscoveryItem.TYPE) target[0];
            TransporterHost th = (TransporterHost) target[5];
            if (th == null) {
                throw new OracleRmanDiscoveryServiceException("No transporter is assigned to the database host");
            }
            Credential credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername((String) target[3]).setPassword((String) target[4]);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            com.company.product.services.transporter.discovery.call.ExecuteCommandResponse response;
            if (OracleRmanDiscoveryItem.TYPE.WINDOWS == type) {
                response = transporterDiscoveryService.executeCommand(th, credential,
                        windowsCommand((String) target[1], (String) target[2], tool, script, commandFile), output, COMMAND_TIMEOUT,
                        stopListener);
            } else {
                response = transporterDiscoveryService.executeCommandLinux(th, credential,
                        new String[] {"-c", linuxCommand((String) target[1], (String) target[2], tool, script, commandFile)}, output, COMMAND_TIMEOUT,
                        stopListener);
            }
            ExecuteCommandResponse.RESULT result = response.getResult() == null ? ExecuteCommandResponse.RESULT.FAILED
                    : ExecuteCommandResponse.RESULT.valueOf(response.getResult().name());
            return new ExecuteCommandResponse(result, output.toString(StandardCharsets.UTF_8));
        } catch (OracleRmanDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * sh: the script is fed to the tool through a quoted here-document, so nothing in it is
     * expanded; a command file is written through one in the same way. The SID is written
     * unquoted, each character other than a word character escaped, so that it stands as
     * ORACLE_SID=SID in the command.
     */
    static String linuxCommand(String sid, String oracleHome, String tool, String script, String commandFile) {
        StringBuilder command = new StringBuilder();
        if (oracleHome != null && !oracleHome.isEmpty()) {
            command.append("export ORACLE_HOME='").append(oracleHome.replace("'", "'\\''")).append("'; export PATH=\"$ORACLE_HOME/bin:$PATH\"; ");
        }
        command.append("export ORACLE_SID=").append(sid == null ? "" : sid.replaceAll("(\\W)", "\\\\$1")).append("; ");
        command.append("export NLS_DATE_FORMAT='").append(TIME_FORMAT).append("'; ");
        if (commandFile == null) {
            command.append(tool).append(" <<'NBR_EOF'\n").append(script).append("\nNBR_EOF");
        } else {
            String file = "\"$NBR_DIR\"/" + commandFile.split(" ", 2)[0];
            command.append("NBR_DIR=$(mktemp -d /tmp/").append(COMMAND_FILE_FOLDER).append(".XXXXXX) && cat > ").append(file).append(" <<'NBR_EOF'\n")
                    .append(script).append("\nNBR_EOF\n").append(tool).append(" cmdFile=").append(file)
                    .append(commandFile.substring(commandFile.split(" ", 2)[0].length()))
                    .append("\nNBR_RC=$?; rm -rf \"$NBR_DIR\"; exit $NBR_RC");
        }
        return command.toString();
    }

    /**
     * cmd.exe: each script line is echoed into the tool, or into the command file that the tool
     * then runs.
     */
    static String windowsCommand(String sid, String oracleHome, String tool, String script, String commandFile) {
        StringBuilder command = new StringBuilder();
        if (oracleHome != null && !oracleHome.isEmpty()) {
            command.append("set \"ORACLE_HOME=").append(oracleHome).append("\"&& set \"PATH=").append(oracleHome).append("\\bin;%PATH%\"&& ");
        }
        command.append("set \"ORACLE_SID=").append(sid == null ? "" : sid).append("\"&& set \"NLS_DATE_FORMAT=").append(TIME_FORMAT)
                .append("\"&& ");
        String file = null;
        if (commandFile != null) {
            file = "\"%TEMP%\\" + COMMAND_FILE_FOLDER + "\\" + commandFile.split(" ", 2)[0] + "\"";
            command.append("(if not exist \"%TEMP%\\").append(COMMAND_FILE_FOLDER).append("\" mkdir \"%TEMP%\\").append(COMMAND_FILE_FOLDER)
                    .append("\")&& ");
        }
        command.append("(");
        String[] lines = script.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                command.append("& ");
            }
            command.append("echo ").append(lines[i].replaceAll("([&|<>^()])", "^$1"));
        }
        if (file == null) {
            command.append(") | ").append(tool);
        } else {
            command.append(") > ").append(file).append("&& ").append(tool).append(" cmdFile=").append(file)
                    .append(commandFile.substring(commandFile.split(" ", 2)[0].length()));
        }
        return command.toString();
    }

    private static OracleRmanDatabase.STATE toState(String openMode) {
        if (openMode == null) {
            return OracleRmanDatabase.STATE.UNKNOWN;
        }
        if (openMode.startsWith("READ")) {
            return OracleRmanDatabase.STATE.OPENED;
        }
        if (openMode.startsWith("MOUNTED")) {
            return OracleRmanDatabase.STATE.MOUNTED;
        }
        return OracleRmanDatabase.STATE.UNKNOWN;
    }

    private static Long toLong(String value) {
        try {
            return value == null || value.isEmpty() ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static DateTime toTime(String value) {
        try {
            return value == null || value.isEmpty() ? null : TIME_PARSER.parseDateTime(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
