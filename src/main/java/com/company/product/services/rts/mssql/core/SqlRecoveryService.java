package com.company.product.services.rts.mssql.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.util.RtsPowerShell;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Microsoft SQL Server item recovery through the Windows agent of a recovery session. A database
 * data file (.mdf) of the mounted backup is attached to the session's SQL Server instance under a
 * name of its own; its tables are listed from there and copied into the original or a custom
 * database. All SQL runs in PowerShell on the recovery host, with the rights of the agent.
 */
@Service
public class SqlRecoveryService extends AbstractRecoveryService {

    private static final String TABLE_MARKER = "RTSTABLE";
    private static final String DATABASE_MARKER = "RTSDB";
    private static final String NAME_MARKER = "RTSNAME";
    private static final String SQL_ERROR_MARKER = "RTSSQLERROR";
    private static final String RECOVERED_MARKER = "RTSRECOVERED";
    private static final String DEFAULT_INSTANCE = "MSSQLSERVER";
    private static final String ATTACHED_SUFFIX = "_rts_";

    /**
     * Defines Invoke-RtsSql (runs SQL on a server, returns the rows of its result) and
     * Get-RtsSqlError (the listing error a SQL failure stands for, if any). Permission failures:
     * login failed (18456), permission denied (229, 262, 916, 15247) and an unreadable file
     * (5120). Instance failures: no server reached (-1, 2, 26, 53).
     */
    private static final String SQL_FUNCTIONS =
            "function Invoke-RtsSql($server, $sql) {"
            + " $c = New-Object System.Data.SqlClient.SqlConnection(\"Server=$server;Database=master;Integrated Security=True;Connect Timeout=30\");"
            + " $c.Open();"
            + " try { $cmd = $c.CreateCommand(); $cmd.CommandTimeout = 0; $cmd.CommandText = $sql;"
            + " $t = New-Object System.Data.DataTable; [void](New-Object System.Data.SqlClient.SqlDataAdapter($cmd)).Fill($t); return ,$t }"
            + " finally { $c.Close() } };"
            + " function Get-RtsSqlError($e) {"
            + " $x = $e.Exception; while ($x -and -not ($x -is [System.Data.SqlClient.SqlException])) { $x = $x.InnerException };"
            + " if (-not $x) { return $null };"
            + " if (@(18456, 229, 262, 916, 15247, 5120) -contains $x.Number) { return 'PERMISSIONS' };"
            + " if (@(-1, 2, 26, 53) -contains $x.Number) { return 'STOPPED_INSTANCE' };"
            + " return $null };";

    /**
     * The names of the databases of a SQL Server instance of the recovery host (the session's
     * instance when none is given), without the system databases.
     */
    public List<String> listDatabases(final AgentSessionContext context, final String instance) throws RtsItemRecoveryServiceException {
        try {
            final String script = SQL_FUNCTIONS
                    + " $rows = Invoke-RtsSql " + RtsPowerShell.quote(getServerName(context, instance))
                    + " 'SELECT name FROM sys.databases WHERE database_id > 4 ORDER BY name';"
                    + " foreach ($r in $rows.Rows) { Write-Output ('" + DATABASE_MARKER + "=' + $r[0]) }";
            return RtsPowerShell.values(runScript(context, script, () -> false), DATABASE_MARKER);
        } catch (final Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * The tables ("schema.table") of the database whose data file is at the path of the session.
     * The file is attached on the first listing, and the database is recorded on the session
     * under the path. Missing rights and a stopped instance are returned as the result's error.
     */
    public ListItemsResult listTables(final AgentSessionContext context, final String path) throws RtsItemRecoveryServiceException {
        try {
            final String dataFile = RtsUtils.convertPath(context, path);
            if (dataFile == null) {
                throw new RtsItemRecoveryServiceException("Not a database file: " + path);
            }
            final String server = getServerName(context, null);
            final String script = SQL_FUNCTIONS
                    + " $server = " + RtsPowerShell.quote(server) + ";"
                    + " $file = " + RtsPowerShell.quote(dataFile) + ";"
                    + " try {"
                    + " $info = Invoke-RtsSql $server (\"DBCC CHECKPRIMARYFILE (N'\" + $file.Replace(\"'\", \"''\") + \"', 2)\");"
                    + " $name = ($info.Rows | Where-Object { $_[0] -eq 'Database name' } | Select-Object -First 1)[1];"
                    + " Write-Output ('" + NAME_MARKER + "=' + $name);"
                    + " $attached = $name + " + RtsPowerShell.quote(ATTACHED_SUFFIX + getSessionTag(context)) + ";"
                    + " $quoted = '[' + $attached.Replace(']', ']]') + ']';"
                    + " $exists = Invoke-RtsSql $server (\"SELECT DB_ID(N'\" + $attached.Replace(\"'\", \"''\") + \"')\");"
                    + " if ($exists.Rows[0][0] -is [System.DBNull]) {"
                    + " [void](Invoke-RtsSql $server (\"CREATE DATABASE \" + $quoted + \" ON (FILENAME = N'\" + $file.Replace(\"'\", \"''\") + \"') FOR ATTACH\")) };"
                    + " $rows = Invoke-RtsSql $server (\"SELECT s.name + '.' + t.name FROM \" + $quoted + \".sys.tables t JOIN \" + $quoted"
                    + " + \".sys.schemas s ON t.schema_id = s.schema_id ORDER BY 1\");"
                    + " foreach ($r in $rows.Rows) { Write-Output ('" + TABLE_MARKER + "=' + $r[0]) }"
                    + " } catch { $kind = Get-RtsSqlError $_; if ($kind) { Write-Output ('" + SQL_ERROR_MARKER + "=' + $kind) } else { throw } }";
            final String output = runScript(context, script, () -> false);
            final String name = RtsPowerShell.value(output, NAME_MARKER);
            if (name != null && !name.isEmpty()) {
                context.addDatabaseInfo(path, new DatabaseInfo(name, getInstanceName(context, null), dataFile));
            }
            final ListItemsResult result = new ListItemsResult(RtsPowerShell.values(output, TABLE_MARKER));
            final String error = RtsPowerShell.value(output, SQL_ERROR_MARKER);
            if (error != null) {
                getAlerter().warn("SQL tables of {} listed with error {}", path, error);
                result.setError(ListItemsResult.ERROR.valueOf(error));
            }
            return result;
        } catch (final RtsItemRecoveryServiceException e) {
            throw e;
        } catch (final Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Copies the tables of the request from the attached database into the original database (of
     * the same name, on the session's instance) or into the custom instance and database. A table
     * that exists in the target is replaced when the request overwrites, and is otherwise
     * recovered under the name "table_recovered_yyyyMMddHHmmss".
     */
    public RecoveryResponse recover(final AgentSessionContext context, final SqlRecoveryRequest request, final StopListener stopListener) {
        getAlerter().info("Recovering SQL tables {} of {} ({})", request.getTables(), request.getDatabasePath(), request.getRecoveryType());
        try {
            DatabaseInfo info = context.getDatabaseInfo(request.getDatabasePath());
            if (info == null) {
                throw new RtsItemRecoveryServiceException("The database " + request.getDatabasePath() + " has not been listed in the session");
            }
            // A table is copied by one statement on the target instance, so the backup's database
            // has to be attached there.
            if (request.getRecoveryType() == ApiConstants.RECOVERY_TYPE.CUSTOM
                    && !getInstanceName(context, request.getTargetInstance()).equalsIgnoreCase(info.getInstanceName())) {
                info = moveDatabase(context, request.getDatabasePath(), info, getInstanceName(context, request.getTargetInstance()));
            } else if (request.getRecoveryType() == ApiConstants.RECOVERY_TYPE.ORIGINAL
                    && !getInstanceName(context, null).equalsIgnoreCase(info.getInstanceName())) {
                info = moveDatabase(context, request.getDatabasePath(), info, getInstanceName(context, null));
            }
            final String targetServer;
            final String targetDatabase;
            switch (request.getRecoveryType()) {
                case ORIGINAL:
                    targetServer = getServerName(context, info.getInstanceName());
                    targetDatabase = info.getName();
                    break;
                case CUSTOM:
                    targetServer = getServerName(context, request.getTargetInstance());
                    targetDatabase = request.getTargetDatabase();
                    break;
                default:
                    throw new FeatureNotSupportedException("not supported recovery type " + request.getRecoveryType());
            }
            final String source = RtsPowerShell.sqlName(getAttachedName(context, info));
            final String target = RtsPowerShell.sqlName(targetDatabase);
            final String suffix = "_recovered_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            final StringBuilder log = new StringBuilder();
            for (final String table : request.getTables()) {
                if (stopListener.isStopped()) {
                    return new RecoveryResponse(true, "Stopped").setLog(log.toString());
                }
                final String[] parts = splitTableName(table);
                final String sourceTable = source + "." + RtsPowerShell.sqlName(parts[0]) + "." + RtsPowerShell.sqlName(parts[1]);
                final String targetTable = target + "." + RtsPowerShell.sqlName(parts[0]) + "." + RtsPowerShell.sqlName(parts[1]);
                final String renamedTable = target + "." + RtsPowerShell.sqlName(parts[0]) + "." + RtsPowerShell.sqlName(parts[1] + suffix);
                final String script = SQL_FUNCTIONS
                        + " $server = " + RtsPowerShell.quote(targetServer) + ";"
                        + " $into = " + RtsPowerShell.quote(targetTable) + ";"
                        + " $exists = Invoke-RtsSql $server " + RtsPowerShell.quote("SELECT OBJECT_ID(N'" + targetTable.replace("'", "''") + "', N'U')") + ";"
                        + " if (-not ($exists.Rows[0][0] -is [System.DBNull])) {"
                        + (request.isOverwrite()
                            ? " [void](Invoke-RtsSql $server " + RtsPowerShell.quote("DROP TABLE " + targetTable) + ") };"
                            : " $into = " + RtsPowerShell.quote(renamedTable) + " };")
                        + " [void](Invoke-RtsSql $server ('SELECT * INTO ' + $into + ' FROM ' + " + RtsPowerShell.quote(sourceTable) + "));"
                        + " Write-Output ('" + RECOVERED_MARKER + "=' + $into)";
                final String output = runScript(context, script, stopListener);
                log.append(table).append(" -> ").append(RtsPowerShell.value(output, RECOVERED_MARKER)).append('\n');
            }
            return new RecoveryResponse().setLog(log.toString());
        } catch (final Throwable t) {
            getAlerter().error(t);
            return new RecoveryResponse(true, Utils.getDescription(t));
        }
    }

    /**
     * Detaches the database that listing the path attached, if any. The backup's data file is
     * left as it is.
     */
    public void detachDatabase(final AgentSessionContext context, final String path) throws RtsItemRecoveryServiceException {
        final DatabaseInfo info = context.getDatabaseInfo(path);
        if (info == null) {
            return;
        }
        try {
            final String attached = getAttachedName(context, info);
            final String script = SQL_FUNCTIONS
                    + " $server = " + RtsPowerShell.quote(getServerName(context, info.getInstanceName())) + ";"
                    + " $exists = Invoke-RtsSql $server " + RtsPowerShell.quote("SELECT DB_ID(N'" + attached.replace("'", "''") + "')") + ";"
                    + " if (-not ($exists.Rows[0][0] -is [System.DBNull])) {"
                    + " [void](Invoke-RtsSql $server " + RtsPowerShell.quote("ALTER DATABASE " + RtsPowerShell.sqlName(attached) + " SET SINGLE_USER WITH ROLLBACK IMMEDIATE") + ");"
                    + " [void](Invoke-RtsSql $server " + RtsPowerShell.quote("EXEC sp_detach_db N'" + attached.replace("'", "''") + "'") + ") }";
            runScript(context, script, () -> false);
        } catch (final Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Detaches the database the path attached and attaches its data file to the other instance
     * of the recovery host under the same name; the session records the new instance.
     */
    private DatabaseInfo moveDatabase(final AgentSessionContext context, final String path, final DatabaseInfo info, final String instance)
            throws RtsItemRecoveryServiceException, FileRecoveryServiceException {
        detachDatabase(context, path);
        final String attached = getAttachedName(context, info);
        final String script = SQL_FUNCTIONS
                + " $server = " + RtsPowerShell.quote(getServerName(context, instance)) + ";"
                + " $exists = Invoke-RtsSql $server " + RtsPowerShell.quote("SELECT DB_ID(N'" + attached.replace("'", "''") + "')") + ";"
                + " if ($exists.Rows[0][0] -is [System.DBNull]) {"
                + " [void](Invoke-RtsSql $server " + RtsPowerShell.quote("CREATE DATABASE " + RtsPowerShell.sqlName(attached)
                + " ON (FILENAME = N'" + info.getDataFilePath().replace("'", "''") + "') FOR ATTACH") + ") }";
        runScript(context, script, () -> false);
        final DatabaseInfo moved = new DatabaseInfo(info.getName(), instance, info.getDataFilePath());
        context.addDatabaseInfo(path, moved);
        return moved;
    }

    private String getAttachedName(final AgentSessionContext context, final DatabaseInfo info) {
        return info.getName() + ATTACHED_SUFFIX + getSessionTag(context);
    }

    /**
     * A short tag of the session, so that the databases attached by different sessions differ.
     */
    private static String getSessionTag(final AgentSessionContext context) {
        final String uuid = context.getUuid().replace("-", "");
        return uuid.length() > 8 ? uuid.substring(0, 8) : uuid;
    }

    /**
     * Splits "schema.table" (or a session path ending with it) into schema and table; a name
     * without schema is in dbo.
     */
    private static String[] splitTableName(final String table) {
        String name = table;
        final int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        final int dot = name.indexOf('.');
        return dot < 0 ? new String[] {"dbo", name} : new String[] {name.substring(0, dot), name.substring(dot + 1)};
    }

    private static String getInstanceName(final AgentSessionContext context, final String instance) {
        final String name = instance == null || instance.isEmpty() ? context.getInstance() : instance;
        return name == null || name.isEmpty() ? DEFAULT_INSTANCE : name;
    }

    /**
     * The server name of an instance of the recovery host: "localhost" for the default instance,
     * "localhost\NAME" for a named one.
     */
    private static String getServerName(final AgentSessionContext context, final String instance) {
        final String name = getInstanceName(context, instance);
        return DEFAULT_INSTANCE.equalsIgnoreCase(name) ? "localhost" : "localhost\\" + name;
    }

    /**
     * Runs the script through the Windows agent of the session; the output is returned. A script
     * that fails or reports an error line ends in an exception with that message.
     */
    private String runScript(final AgentSessionContext context, final String script, final StopListener stopListener)
            throws FileRecoveryServiceException {
        if (!context.isWindows()) {
            throw new FeatureNotSupportedException("Microsoft SQL Server recovery needs a Windows recovery host");
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final ExecuteCommandResponse response;
        try {
            response = getWindowsAgentService().runCommand(context.getHostInfo(), RtsPowerShell.command(script), output, stopListener);
        } catch (final Throwable t) {
            throw new FileRecoveryServiceException(t);
        }
        final String text = output.toString(StandardCharsets.UTF_8);
        final String error = RtsPowerShell.error(text);
        if (error != null) {
            throw new FileRecoveryServiceException(error);
        }
        if (response != null && !response.isOk()) {
            throw new FileRecoveryServiceException("SQL Server script ended with " + response.getResult() + " (exit code " + response.getExitCode() + ")");
        }
        return text;
    }
}
