package com.company.product.services.rts.msad.core;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResponse;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.util.RtsPowerShell;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Microsoft Active Directory item recovery through the Windows agent of a recovery session, run
 * on a domain controller. The AD database (ntds.dit) of the mounted backup is served read-only by
 * dsamain on LDAP ports of its own; objects are read from there and written back to the live
 * directory (ORIGINAL) or exported as LDIF files (CUSTOM). A DIT recovery copies the database
 * file itself.
 */
@Service
public class MsAdRecoveryService extends AbstractRecoveryService {

    private static final String DIT_EXTENSION = ".dit";
    private static final String MOUNTED_MARKER = "RTSMOUNTED";
    private static final String RECOVERED_MARKER = "RTSRECOVERED";
    private static final String STOPPED_MARKER = "RTSSTOPPED";
    private static final String USER_MARKER = "RTSUSER";
    /**
     * First of the ports dsamain gets; each session takes four (LDAP, LDAPS, GC, GC SSL) in the
     * range above it.
     */
    private static final int BASE_LDAP_PORT = 41389;
    private static final int PORT_SLOTS = 2000;
    private static final int MOUNT_TIMEOUT_MINUTES = 5;
    private static final String PASSWORD_CHARACTERS_UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String PASSWORD_CHARACTERS_LOWER = "abcdefghijkmnopqrstuvwxyz";
    private static final String PASSWORD_CHARACTERS_DIGIT = "23456789";
    private static final String PASSWORD_CHARACTERS_SYMBOL = "!#%+-=?@_";
    private static final int PASSWORD_LENGTH = 16;

    /**
     * Attributes that the directory keeps itself and that are therefore never written back.
     */
    private static final String SKIPPED_ATTRIBUTES = "'objectguid','objectsid','distinguishedname','cn','name','whencreated','whenchanged',"
            + "'usncreated','usnchanged','objectclass','objectcategory','instancetype','ntsecuritydescriptor','dscorepropagationdata',"
            + "'memberof','samaccounttype','isdeleted','iscriticalsystemobject','systemflags','primarygroupid','pwdlastset','lastlogon',"
            + "'lastlogontimestamp','logoncount','badpwdcount','badpasswordtime','lastlogoff','admincount','replpropertymetadata',"
            + "'isrecycled','lastknownparent','msds-lastknownrdn','sidhistory','useraccountcontrol','adspath'";

    private final SecureRandom random = new SecureRandom();

    /**
     * The items of the request as the recovery reads them. A DIT recovery keeps the file paths
     * (the session's database path when none is given); an object recovery turns each session path
     * (the database path followed by the naming components of the object, root first, such as
     * ".../ntds.dit/DC=com/DC=acme/OU=Sales/CN=John") into the distinguished name
     * "CN=John,OU=Sales,DC=acme,DC=com". Duplicates are dropped.
     */
    public static List<String> convertADPathList(final AgentSessionContext context, final MsAdItemRecoveryRequest request) {
        final List<String> items = request.getItems() == null ? Collections.emptyList() : request.getItems();
        if (request.isDitRecovery()) {
            if (items.isEmpty() && context.getMsAdDatabasePath() != null) {
                return new ArrayList<>(Collections.singletonList(context.getMsAdDatabasePath()));
            }
            return new ArrayList<>(items);
        }
        final Set<String> names = new LinkedHashSet<>();
        for (final String item : items) {
            final String name = toDistinguishedName(item);
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Whether the run has to start the backup's AD database: an object recovery (not DIT) with
     * objects to read from a known database file.
     */
    public static boolean isRecoveryOperationRestart(final MsAdItemRecoveryRequest request) {
        return !request.isDitRecovery()
                && request.getDatabasePath() != null && !request.getDatabasePath().isEmpty()
                && request.getItems() != null && !request.getItems().isEmpty();
    }

    /**
     * Serves the AD database file at the path (on the recovery host) with dsamain on the ports of
     * the session, and waits until it answers LDAP. An instance the session started before is
     * stopped first.
     */
    public void mountAD(final AgentSessionContext context, final String databasePath) throws MsAdRecoveryServiceException {
        final int port = getLdapPort(context);
        final String script = stopDsamainScript(port)
                + " $p = Start-Process -FilePath (Join-Path $env:SystemRoot 'System32\\dsamain.exe') -ArgumentList @('-dbpath', ('\"' + "
                + RtsPowerShell.quote(databasePath) + " + '\"'), '-ldapport', " + port + ", '-ldapsport', " + (port + 1)
                + ", '-gcport', " + (port + 2) + ", '-gcsslport', " + (port + 3) + ", '-allowNonAdminAccess', '-allowUpgrade')"
                + " -WindowStyle Hidden -PassThru;"
                + " $deadline = (Get-Date).AddMinutes(" + MOUNT_TIMEOUT_MINUTES + ");"
                + " while ((Get-Date) -lt $deadline) {"
                + " try { $t = New-Object System.Net.Sockets.TcpClient('localhost', " + port + "); $t.Close();"
                + " Write-Output ('" + MOUNTED_MARKER + "=' + $p.Id); return }"
                + " catch { if ($p.HasExited) { throw ('dsamain ended with exit code ' + $p.ExitCode) }; Start-Sleep -Seconds 2 } };"
                + " throw 'The AD database did not answer on port " + port + "'";
        getAlerter().info("Mounting AD database {} of session {} on port {}", databasePath, context.getUuid(), port);
        runScript(context, script);
        context.setMsAdDatabasePath(databasePath);
    }

    /**
     * Stops the dsamain instance the session started, if any.
     */
    public void unmountAD(final AgentSessionContext context) throws MsAdRecoveryServiceException {
        if (context.getMsAdDatabasePath() == null) {
            return;
        }
        runScript(context, stopDsamainScript(getLdapPort(context)));
        getAlerter().info("AD database {} of session {} unmounted", context.getMsAdDatabasePath(), context.getUuid());
        context.setMsAdDatabasePath(null);
    }

    /**
     * Recovers the items of the request one by one, until all are done or the request is
     * stopped. Users created or reanimated with USER_PASSWORD.CHANGE get a new random password,
     * and are returned with it.
     */
    public MsAdItemRecoveryResponse recover(final AgentSessionContext context, final MsAdItemRecoveryRequest request) {
        getAlerter().info("Recovering {} AD item(s) of session {} ({}, DIT {})", request.getItems().size(), context.getUuid(),
                request.getRecoveryType(), request.isDitRecovery());
        final MsAdItemRecoveryResponse response = new MsAdItemRecoveryResponse();
        final List<MsAdUserInfo> users = new ArrayList<>();
        final StringBuilder log = new StringBuilder();
        final String targetFolder = WINDOWS_AGENT_PATH + (request.isDitRecovery() ? "ntds_" : "msad_")
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        try {
            for (final String item : request.getItems()) {
                if (request.isStop()) {
                    break;
                }
                final String script;
                String password = null;
                if (request.isDitRecovery()) {
                    script = copyDitScript(item, targetFolder);
                } else if (request.getRecoveryType() == MsAdItemRecoveryRequest.RECOVERY_TYPE.CUSTOM) {
                    script = exportObjectScript(getLdapPort(context), item, targetFolder);
                } else {
                    if (request.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE) {
                        password = generatePassword();
                    }
                    script = restoreObjectScript(getLdapPort(context), item, password);
                }
                final String output = runScript(context, script);
                if (RtsPowerShell.value(output, STOPPED_MARKER) != null) {
                    break;
                }
                log.append(item).append(" -> ").append(RtsPowerShell.value(output, RECOVERED_MARKER)).append('\n');
                final String user = RtsPowerShell.value(output, USER_MARKER);
                if (user != null && password != null) {
                    users.add(new MsAdUserInfo(user, password));
                }
            }
            response.setRecoveryResult(users);
            response.setLog(log.toString());
        } catch (final Throwable t) {
            getAlerter().error(t);
            response.setFailed(true);
            response.setReason(Utils.getDescription(t));
            response.setLog(log.toString());
            response.setRecoveryResult(users);
        }
        return response;
    }

    /**
     * The distinguished name of a session path: the naming components after the database file,
     * in reverse order. A path holding a whole distinguished name gives it back.
     */
    private static String toDistinguishedName(final String path) {
        final String[] segments = path.replace('\\', '/').split("/");
        int first = 0;
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].toLowerCase(Locale.ROOT).endsWith(DIT_EXTENSION)) {
                first = i + 1;
            }
        }
        final List<String> components = new ArrayList<>();
        for (int i = segments.length - 1; i >= first; i--) {
            if (segments[i].contains("=")) {
                components.add(segments[i]);
            }
        }
        return String.join(",", components);
    }

    private static String stopDsamainScript(final int port) {
        return "Get-CimInstance Win32_Process -Filter \"Name='dsamain.exe'\""
                + " | Where-Object { $_.CommandLine -like '*-ldapport " + port + " *' }"
                + " | ForEach-Object { Stop-Process -Id $_.ProcessId -Force };";
    }

    /**
     * Copies a DIT file (a path on the recovery host) into the target folder.
     */
    private static String copyDitScript(final String ditPath, final String targetFolder) {
        return stopSignalCheck()
                + " $dir = " + RtsPowerShell.quote(targetFolder) + ";"
                + " New-Item -ItemType Directory -Path $dir -Force | Out-Null;"
                + " Copy-Item -LiteralPath " + RtsPowerShell.quote(ditPath) + " -Destination $dir -Force;"
                + " Write-Output ('" + RECOVERED_MARKER + "=' + (Join-Path $dir (Split-Path -Leaf " + RtsPowerShell.quote(ditPath) + ")))";
    }

    /**
     * Exports an object of the mounted database as an LDIF file of the target folder.
     */
    private static String exportObjectScript(final int port, final String dn, final String targetFolder) {
        return stopSignalCheck()
                + " $dir = " + RtsPowerShell.quote(targetFolder) + ";"
                + " New-Item -ItemType Directory -Path $dir -Force | Out-Null;"
                + " $file = Join-Path $dir (((" + RtsPowerShell.quote(dn) + " -split '(?<!\\\\),')[0] -replace '[^\\w=.-]', '_') + '_' + [guid]::NewGuid().ToString('N').Substring(0, 8) + '.ldf');"
                + " $out = & ldifde.exe -f $file -s localhost -t " + port + " -d " + RtsPowerShell.quote(dn) + " -p Base 2>&1;"
                + " if ($LASTEXITCODE -ne 0) { throw ('ldifde failed: ' + ($out -join ' ')) };"
                + " Write-Output ('" + RECOVERED_MARKER + "=' + $file)";
    }

    /**
     * Writes an object of the mounted database back to the live directory: a deleted object is
     * reanimated from the recycle bin, an existing one gets the attribute values of the backup, a
     * missing one is created under its parent. A user gets the password, when one is given, and is
     * enabled.
     */
    private static String restoreObjectScript(final int port, final String dn, final String password) {
        return stopSignalCheck()
                + " Import-Module ActiveDirectory;"
                + " $dn = " + RtsPowerShell.quote(dn) + ";"
                + " $skip = @(" + SKIPPED_ATTRIBUTES + ");"
                + " $o = ([ADSI]('LDAP://localhost:" + port + "/' + $dn)).psbase;"
                + " $guid = [guid]$o.Guid;"
                + " $live = Get-ADObject -Filter { ObjectGUID -eq $guid } -IncludeDeletedObjects -Properties isDeleted;"
                + " if ($live -and $live.isDeleted) { Restore-ADObject -Identity $guid; $live = Get-ADObject -Identity $guid };"
                + " $h = @{}; foreach ($n in $o.Properties.PropertyNames) { $v = @($o.Properties[$n]);"
                + " if ($skip -notcontains $n.ToLower() -and -not ($v | Where-Object { $_ -is [System.__ComObject] })) { $h[$n] = $v } };"
                + " $class = @($o.Properties['objectClass'])[-1];"
                + " if ($live) { if ($h.Count -gt 0) { Set-ADObject -Identity $guid -Replace $h } }"
                + " else { $parent = ($dn -split '(?<!\\\\),', 2)[1];"
                + " $live = New-ADObject -Name ([string]@($o.Properties['name'])[0]) -Type $class -Path $parent -OtherAttributes $h -PassThru };"
                + " $live = Get-ADObject -Identity $live.ObjectGUID -Properties sAMAccountName;"
                + (password == null ? ""
                    : " if ($class -eq 'user' -or $class -eq 'inetOrgPerson') {"
                    + " Set-ADAccountPassword -Identity $live.ObjectGUID -Reset -NewPassword (ConvertTo-SecureString " + RtsPowerShell.quote(password)
                    + " -AsPlainText -Force); Enable-ADAccount -Identity $live.ObjectGUID;"
                    + " Write-Output ('" + USER_MARKER + "=' + $live.sAMAccountName) };")
                + " Write-Output ('" + RECOVERED_MARKER + "=' + $live.DistinguishedName)";
    }

    /**
     * Ends the script with a stopped line when the stop signal of the session has been sent.
     */
    private static String stopSignalCheck() {
        return " if (Test-Path -LiteralPath " + RtsPowerShell.quote(WINDOWS_AGENT_PATH + "stop.signal") + ") {"
                + " Write-Output '" + STOPPED_MARKER + "=1'; return };";
    }

    /**
     * A random password of upper and lower case letters, digits and symbols, each at least once.
     */
    private String generatePassword() {
        final String all = PASSWORD_CHARACTERS_UPPER + PASSWORD_CHARACTERS_LOWER + PASSWORD_CHARACTERS_DIGIT + PASSWORD_CHARACTERS_SYMBOL;
        final List<Character> characters = new ArrayList<>();
        characters.add(pick(PASSWORD_CHARACTERS_UPPER));
        characters.add(pick(PASSWORD_CHARACTERS_LOWER));
        characters.add(pick(PASSWORD_CHARACTERS_DIGIT));
        characters.add(pick(PASSWORD_CHARACTERS_SYMBOL));
        while (characters.size() < PASSWORD_LENGTH) {
            characters.add(pick(all));
        }
        Collections.shuffle(characters, random);
        final StringBuilder password = new StringBuilder();
        characters.forEach(password::append);
        return password.toString();
    }

    private char pick(final String characters) {
        return characters.charAt(random.nextInt(characters.length()));
    }

    /**
     * The LDAP port of the session's dsamain, so that sessions on one domain controller differ.
     */
    private static int getLdapPort(final AgentSessionContext context) {
        return BASE_LDAP_PORT + Math.floorMod(context.getUuid().hashCode(), PORT_SLOTS) * 4;
    }

    /**
     * Runs the script through the Windows agent of the session; the output is returned. A script
     * that fails or reports an error line ends in an exception with that message.
     */
    private String runScript(final AgentSessionContext context, final String script) throws MsAdRecoveryServiceException {
        if (!context.isWindows()) {
            throw new FeatureNotSupportedException("Active Directory recovery needs a Windows recovery host");
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final ExecuteCommandResponse response;
        try {
            response = getWindowsAgentService().runCommand(context.getHostInfo(), RtsPowerShell.command(script), output, () -> false);
        } catch (final Throwable t) {
            throw new MsAdRecoveryServiceException(t);
        }
        final String text = output.toString(StandardCharsets.UTF_8);
        final String error = RtsPowerShell.error(text);
        if (error != null) {
            throw new MsAdRecoveryServiceException(error);
        }
        if (response != null && !response.isOk()) {
            throw new MsAdRecoveryServiceException("Active Directory script ended with " + response.getResult()
                    + " (exit code " + response.getExitCode() + ")");
        }
        return text;
    }
}
