package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.olr.exchange.model.DefaultItem;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.util.RtsPowerShell;
import com.company.product.services.rts.util.RtsUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Microsoft Exchange item recovery through the Windows agent of a recovery session, run on an
 * Exchange server. A mailbox database file (.edb) of the mounted backup is mounted as a recovery
 * database of the server under a name of its own; its mailboxes and their folders are read from
 * there with the Exchange Management Shell.
 */
@Service
public class ExchangeService extends AbstractRecoveryService {

    private static final String DATABASE_MARKER = "RTSDB";
    private static final String MAILBOX_MARKER = "RTSMBX";
    private static final String FOLDER_MARKER = "RTSFLD";
    private static final String FIELD_SEPARATOR = "|";
    private static final String EDB_EXTENSION = ".edb";
    private static final String RECOVERY_DATABASE_PREFIX = "RTS_RDB_";

    /**
     * Loads the Exchange Management Shell snap-in that the server has registered.
     */
    private static final String EXCHANGE_SNAPIN =
            "Get-PSSnapin -Registered | Where-Object { $_.Name -like 'Microsoft.Exchange.Management.PowerShell.*' }"
            + " | ForEach-Object { Add-PSSnapin $_.Name -ErrorAction SilentlyContinue };";

    /**
     * The mailbox databases of the Exchange server of the session, without recovery databases.
     */
    public List<String> getDatabases(final AgentSessionContext context) throws RtsItemRecoveryServiceException {
        try {
            final String script = EXCHANGE_SNAPIN
                    + " Get-MailboxDatabase -Server $env:COMPUTERNAME | Where-Object { -not $_.Recovery } | Sort-Object Name"
                    + " | ForEach-Object { Write-Output ('" + DATABASE_MARKER + "=' + $_.Name) }";
            return RtsPowerShell.values(runScript(context, script), DATABASE_MARKER);
        } catch (final RtsItemRecoveryServiceException e) {
            throw e;
        } catch (final Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * The mailboxes of the database whose file is at the path of the session. The file is mounted
     * as a recovery database on the first listing, and the database is recorded on the session
     * under the path.
     */
    public List<Folder> getMailboxes(final AgentSessionContext context, final String path) {
        final String edbFile = RtsUtils.convertPath(context, path);
        if (edbFile == null) {
            throw new FeatureNotSupportedException("Not an Exchange database file: " + path);
        }
        final String recoveryDatabase = getRecoveryDatabaseName(context);
        final String script = EXCHANGE_SNAPIN + mountRecoveryDatabase(recoveryDatabase, edbFile)
                + " Get-MailboxStatistics -Database $rdb | Sort-Object DisplayName"
                + " | ForEach-Object { Write-Output ('" + MAILBOX_MARKER + "=' + $_.MailboxGuid + '" + FIELD_SEPARATOR + "' + $_.DisplayName) }";
        final String output;
        try {
            output = runScript(context, script);
        } catch (final RtsItemRecoveryServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        context.addDatabaseInfo(path, new DatabaseInfo(recoveryDatabase, null, edbFile));
        final List<Folder> mailboxes = new ArrayList<>();
        for (final String line : RtsPowerShell.values(output, MAILBOX_MARKER)) {
            final int separator = line.indexOf(FIELD_SEPARATOR);
            final String guid = separator < 0 ? line : line.substring(0, separator);
            final String name = separator < 0 ? line : line.substring(separator + 1);
            mailboxes.add(new Folder(guid, name, Folder.TYPE.MAILBOX));
        }
        return mailboxes;
    }

    /**
     * One page of the content of a mailbox of a recovery database: the path is the database path
     * of the session, followed by the mailbox guid and optionally a folder path of the mailbox.
     * Each folder at or below that folder is listed as an item with its item count and size.
     * Items whose name does not contain the filter (case insensitive) are left out when a filter
     * is given. A null start or limit lists from the first item or to the last.
     */
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(final VirtualMountSessionContext virtualMountSessionContext,
                                                                           final String path, final Integer start, final Integer limit,
                                                                           final String filter) {
        final AgentSessionContext context = virtualMountSessionContext.getAgentSessionContext();
        final String[] segments = path.replace('\\', '/').split("/");
        int databaseIndex = -1;
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].toLowerCase(Locale.ROOT).endsWith(EDB_EXTENSION)) {
                databaseIndex = i;
                break;
            }
        }
        if (databaseIndex < 0 || databaseIndex + 1 >= segments.length) {
            throw new FeatureNotSupportedException("Not an Exchange mailbox path: " + path);
        }
        final String databasePath = String.join("/", Arrays.copyOfRange(segments, 0, databaseIndex + 1));
        final DatabaseInfo databaseInfo = findDatabaseInfo(context, databasePath);
        final String mailboxGuid = segments[databaseIndex + 1];
        final String folderPath = "/" + String.join("/", Arrays.copyOfRange(segments, databaseIndex + 2, segments.length));

        final String script = EXCHANGE_SNAPIN
                + (databaseInfo == null ? " $rdb = " + RtsPowerShell.quote(getRecoveryDatabaseName(context)) + ";"
                        : mountRecoveryDatabase(databaseInfo.getName(), databaseInfo.getDataFilePath()))
                + " $mbx = Get-MailboxStatistics -Database $rdb | Where-Object { [string]$_.MailboxGuid -eq " + RtsPowerShell.quote(mailboxGuid) + " };"
                + " if (-not $mbx) { throw ('No mailbox ' + " + RtsPowerShell.quote(mailboxGuid) + " + ' in ' + $rdb) };"
                + " Get-MailboxFolderStatistics -Identity ([string]$mbx.MailboxGuid) | Where-Object { $_.FolderPath -eq "
                + RtsPowerShell.quote(folderPath) + " -or $_.FolderPath -like ("
                + RtsPowerShell.quote(folderPath.equals("/") ? "/" : folderPath + "/") + " + '*') }"
                + " | ForEach-Object { Write-Output ('" + FOLDER_MARKER + "=' + $_.FolderId + '" + FIELD_SEPARATOR + "' + $_.FolderPath + '"
                + FIELD_SEPARATOR + "' + $_.ItemsInFolder + '" + FIELD_SEPARATOR + "' + $_.FolderSize.ToBytes() + '" + FIELD_SEPARATOR + "' + $_.Name) }";
        final String output;
        try {
            output = runScript(context, script);
        } catch (final RtsItemRecoveryServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        final List<DefaultItem> items = new ArrayList<>();
        for (final String line : RtsPowerShell.values(output, FOLDER_MARKER)) {
            final String[] fields = line.split("\\" + FIELD_SEPARATOR, 5);
            if (fields.length < 5) {
                continue;
            }
            if (filter != null && !fields[4].toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
                continue;
            }
            final DefaultItem item = new DefaultItem()
                    .setIdentifier(fields[0])
                    .setParentFolderPath(fields[1])
                    .setSize(parseLong(fields[3]))
                    .setSubject(fields[4] + " (" + fields[2] + ")")
                    .setImportance(DefaultItem.IMPORTANCE.NORMAL);
            item.setName(fields[4]);
            items.add(item);
        }
        final int total = items.size();
        final int from = start == null ? 0 : Math.min(Math.max(start, 0), total);
        final int to = limit == null ? total : (int) Math.min((long) from + Math.max(limit, 0), total);
        return new ItemListDescriptor<>(from == 0 && to == total ? items : new ArrayList<>(items.subList(from, to)), total);
    }

    /**
     * Dismounts and removes the recovery database the session mounted, if any. The database files
     * of the backup are left as they are.
     */
    public void removeRecoveryDatabase(final AgentSessionContext context) throws RtsItemRecoveryServiceException {
        final String script = EXCHANGE_SNAPIN
                + " $rdb = " + RtsPowerShell.quote(getRecoveryDatabaseName(context)) + ";"
                + " if (Get-MailboxDatabase -Identity $rdb -ErrorAction SilentlyContinue) {"
                + " Dismount-Database -Identity $rdb -Confirm:$false -ErrorAction SilentlyContinue;"
                + " Remove-MailboxDatabase -Identity $rdb -Confirm:$false }";
        runScript(context, script);
    }

    private static DatabaseInfo findDatabaseInfo(final AgentSessionContext context, final String databasePath) {
        DatabaseInfo info = context.getDatabaseInfo(databasePath);
        if (info == null && !databasePath.startsWith("/")) {
            info = context.getDatabaseInfo("/" + databasePath);
        }
        return info;
    }

    private static long parseLong(final String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (final NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Sets $rdb and mounts the file as that recovery database. The session has one recovery
     * database, so one that holds another file is removed first.
     */
    private static String mountRecoveryDatabase(final String recoveryDatabase, final String edbFile) {
        return " $rdb = " + RtsPowerShell.quote(recoveryDatabase) + ";"
                + " $edb = " + RtsPowerShell.quote(edbFile) + ";"
                + " $db = Get-MailboxDatabase -Identity $rdb -Status -ErrorAction SilentlyContinue;"
                + " if ($db -and [string]$db.EdbFilePath -ne $edb) { Dismount-Database -Identity $rdb -Confirm:$false -ErrorAction SilentlyContinue;"
                + " Remove-MailboxDatabase -Identity $rdb -Confirm:$false; $db = $null };"
                + " if (-not $db) { $db = New-MailboxDatabase -Recovery -Name $rdb -Server $env:COMPUTERNAME -EdbFilePath $edb"
                + " -LogFolderPath (Split-Path -Parent $edb) -WarningAction SilentlyContinue };"
                + " if (-not $db.Mounted) { Mount-Database -Identity $rdb -Confirm:$false };";
    }

    /**
     * The recovery database name of the session, so that the databases of different sessions
     * differ.
     */
    private static String getRecoveryDatabaseName(final AgentSessionContext context) {
        final String uuid = context.getUuid().replace("-", "");
        return RECOVERY_DATABASE_PREFIX + (uuid.length() > 12 ? uuid.substring(0, 12) : uuid);
    }

    /**
     * Runs the script through the Windows agent of the session; the output is returned. A script
     * that fails or reports an error line ends in an exception with that message.
     */
    private String runScript(final AgentSessionContext context, final String script) throws RtsItemRecoveryServiceException {
        if (!context.isWindows()) {
            throw new FeatureNotSupportedException("Microsoft Exchange recovery needs a Windows recovery host");
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final ExecuteCommandResponse response;
        try {
            response = getWindowsAgentService().runCommand(context.getHostInfo(), RtsPowerShell.command(script), output, () -> false);
        } catch (final Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
        final String text = output.toString(StandardCharsets.UTF_8);
        final String error = RtsPowerShell.error(text);
        if (error != null) {
            getAlerter().error("Exchange script of session {} failed: {}", context.getUuid(), error);
            throw new RtsItemRecoveryServiceException(error);
        }
        if (response != null && !response.isOk()) {
            throw new RtsItemRecoveryServiceException("Exchange script ended with " + response.getResult() + " (exit code " + response.getExitCode() + ")");
        }
        return text;
    }
}
