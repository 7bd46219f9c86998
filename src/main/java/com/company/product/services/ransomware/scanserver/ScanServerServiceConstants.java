/*
 * Holds fixed values for scan server handling: antivirus product names, the default server id and
 * name, timeouts and poll intervals, remote install folders, shell probe commands, and the REASON
 * enum, which turns failure causes into localized messages. Paired wait and poll values set how
 * many polls fit in one wait. Each REASON entry stores an i18n key and optional arguments, which
 * getDescription passes to Lang.get on every call.
 */
package com.company.product.services.ransomware.scanserver;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

public final class ScanServerServiceConstants {

    public static final String AV_WINDOWS_DEFENDER = "Windows Defender";
    public static final String AV_KIS = "Kaspersky Internet Security";
    public static final String AV_KES = "Kaspersky Endpoint Security";
    public static final String AV_SOPHOS_ENDPOINT = "Sophos Endpoint";
    public static final String AV_ESET = "ESET Antivirus";
    public static final String AV_CLAM_AV = "Clam AV";
    public static final String AV_SOPHOS_PROTECTION = "Sophos Protection";

    public static final Long SCAN_SERVER_DEFAULT = 0L;
    public static final String SCAN_SERVER_DEFAULT_NAME = "Default";

    /**
     * The timeout is 60 times the sleep time (300,000 / 5,000); neither name states a unit.
     */
    public static final int REGISTER_SCAN_SERVER_TIMEOUT = 300_000;
    public static final int REGISTER_SCAN_SERVER_SLEEP_TIME = 5000;
    public static final int MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED = 180_000;

    /**
     * ScanServerPaths.agentFolder falls back to these two paths when a host has no folder of its
     * own. LEFTOVER_MOUNTS_COMMAND writes the agent path as its own literal instead of reading
     * AGENT_FOLDER, so changing one leaves the other as it was.
     */
    public static final String AGENT_FOLDER = "/opt/vendorapp/agent";
    public static final String TRANSPORTER_FOLDER = "/opt/vendorapp/transporter";

    /**
     * In minutes, unlike the millisecond values below.
     */
    public static final int DEFAULT_AGENT_IDLE_TIMEOUT_MINUTES = 60;

    public static final int AGENT_PORT_CONNECT_TIMEOUT_MS = 5_000;

    public static final long AGENT_PROBE_TIMEOUT_MS = 15_000L;

    // Maximum wait and poll interval while a host is busy.
    public static final long HOST_BUSY_WAIT_MS = 60_000L;
    /**
     * 60,000 / 1,000 allows up to 60 polls within one busy-host wait.
     */
    public static final long HOST_BUSY_POLL_MS = 1_000L;

    // Deadline, parallelism and poll interval for closing sessions on shutdown.
    public static final long SHUTDOWN_CLOSE_DEADLINE_MS = 30_000L;
    public static final int SHUTDOWN_CLOSE_PARALLELISM = 48;
    /**
     * 30,000 / 250 allows up to 120 polls before the shutdown deadline.
     */
    public static final long SHUTDOWN_CLOSE_POLL_MS = 250L;

    /**
     * In hours.
     */
    public static final int LEFTOVER_MOUNTS_TIMEOUT_HOURS = 1;

    // Marker printed by the probe commands so their count line can be told
    // apart from other output the remote shell may emit.
    public static final String LEFTOVER_MOUNTS_TOKEN = "bhmounts=";

    // Counts mounts under the agent's bh-mount folder listed in /proc/mounts. grep -c exits 1
    // when nothing matches, so exit codes 0 and 1 both print the count.
    public static final String LEFTOVER_MOUNTS_COMMAND =
        "if n=$(grep -c \" /opt/vendorapp/agent/bh-mount/\" /proc/mounts); then rc=0; else rc=$?; fi; [ $rc -le 1 ] && echo \"" + LEFTOVER_MOUNTS_TOKEN + "$n\"";

    /**
     * The Windows session-count command below writes this prefix as its own literal, so a change
     * here is not picked up there.
     */
    public static final String NAKIVO_ISCSI_TARGET_PREFIX = "iqn.2011-09.example.vendorapp:";

    // Windows counterpart of LEFTOVER_MOUNTS_COMMAND: counts iSCSI initiator sessions whose
    // target name starts with NAKIVO_ISCSI_TARGET_PREFIX.
    public static final String LEFTOVER_SESSIONS_WINDOWS_COMMAND =
        "powershell -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command \"$ErrorActionPreference='Stop';$n=0;foreach($s in @(Get-WmiObject -Namespace root\\WMI -Class MSiSCSIInitiator_SessionClass)){if([string]$s.TargetName -like 'iqn.2011-09.example.vendorapp:*'){$n++}};'" + LEFTOVER_MOUNTS_TOKEN + "'+$n\"";

    // Succeeds only when the command runs with effective user id 0 (root).
    public static final String ROOT_CHECK_COMMAND = "[ \"$(id -u)\" = 0 ]";


    /**
     * Public so other classes can reuse it; the permissions link below is private and in this
     * class is used only by PAM_REQUIRED.
     */
    public static final I18nKey LINK_REQUIREMENTS = Lang.toKey("services.scanserver.link.requirements");
    private static final I18nKey LINK_PERMISSIONS = Lang.toKey("services.rts.link.permissions");

    private ScanServerServiceConstants() {
    }

    /**
     * Some entries share a key and differ only by argument, as PARTED_NOT_INSTALLED and
     * FDISK_NOT_INSTALLED do. Some match in both key and arguments, such as MSISCSI_NOT_RUN and
     * MSISCSI_DETECTION_ERROR, or ALREADY_EXISTS and VMAGENT_ALREADY_EXISTS, so callers tell those
     * apart by constant and not by message text.
     */
    public enum REASON {
        UNSUPPORTED_OS("services.scanserver.error.os.not.supported", LINK_REQUIREMENTS),
        ANTIVIRUS_NOT_RUN("services.scanserver.error.av.not.run", LINK_REQUIREMENTS),
        CONNECTION_TIMEOUT("services.scanserver.error.connection.timeout", LINK_REQUIREMENTS),
        DISPLAY_NAME_EXITS("services.scanserver.error.display.name.exits"),
        HOST_EXITS("services.scanserver.error.host.exits"),
        GENERIC("services.rts.error.generic"),
        MASTER_PASSWORD_REQUIRED("services.scanserver.error.master.password.required"),
        INCORRECT_PLATFORM("services.scanserver.error.incorrect.platform"),
        PASSWORD_EXPIRED("services.scanserver.error.password.expired.alert", LINK_REQUIREMENTS),
        INVALID_CREDENTIAL("services.rts.recovery.server.credentials"),
        ALREADY_EXISTS("services.scanserver.error.agent.exists"),
        VMAGENT_ALREADY_EXISTS("services.scanserver.error.agent.exists"),
        /**
         * The argument here is the plain AGENT_FOLDER path string, not an I18nKey.
         */
        AGENT_EXISTS_BHSVC_ID_NOT_EXISTS("services.scanserver.error.agent.exists.bhsvc.id.not.exists", AGENT_FOLDER),
        USER_NOT_SUDO("services.rts.error.user.not.sudo"),
        ACCESS_DENIED("services.rts.error.access.denied"),
        SSH_DISABLED("services.scanserver.error.ssh.disabled", LINK_REQUIREMENTS),
        ISCSI_NOT_RUN("services.scanserver.error.service.not.run", "iscsi", LINK_REQUIREMENTS),
        /**
         * These two entries use the no-link key variant and pass only the utility name.
         */
        LVM_NOT_INSTALLED("services.scanserver.error.utility.not.installed.no.link", "lvm2"),
        NTFS3G_NOT_INSTALLED("services.scanserver.error.utility.not.installed.no.link", "NTFS-3G"),
        PARTED_NOT_INSTALLED("services.scanserver.error.utility.not.installed", "parted", LINK_REQUIREMENTS),
        PARTED_PERM_REQUIRED("services.scanserver.error.utility.permissions"),
        FDISK_NOT_INSTALLED("services.scanserver.error.utility.not.installed", "fdisk", LINK_REQUIREMENTS),
        FDISK_PERM_REQUIRED("services.scanserver.error.utility.permissions"),
        ISCSI_NOT_INSTALLED("services.scanserver.error.utility.not.installed", "iSCSI Initiator", LINK_REQUIREMENTS),
        ISCSID_PERM_REQUIRED("services.scanserver.error.utility.permissions"),
        ISCSIADM_PERM_REQUIRED("services.scanserver.error.utility.permissions"),
        SUDO_NOT_INSTALLED("services.rts.error.sudo.not.installed"),
        FIREWALLD_ENABLED("services.scanserver.error.firewall.running", "FirewallD", LINK_REQUIREMENTS),
        SELINUX_ENABLED("services.scanserver.error.firewall.running", "SELinux", LINK_REQUIREMENTS),
        TCP9445_BLOCKED("services.scanserver.error.port.closed", "TCP:9445", LINK_REQUIREMENTS),
        PASSWORD_AUTHENTICATION_FAILED("services.scanserver.error.password.required", LINK_REQUIREMENTS),
        FIREWALL_ENABLED("services.scanserver.error.firewall.running", "Window Firewall", LINK_REQUIREMENTS),
        LOGON_TYPE_NOT_GRANTED("services.scanserver.error.logon.not.granted", LINK_REQUIREMENTS),
        MSISCSI_NOT_RUN("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS),
        MSISCSI_DETECTION_ERROR("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS),
        MSADWS_NOT_RUN("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS),
        MSADWS_DETECTION_ERROR("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS),
        PAM_REQUIRED("services.scanserver.error.insufficient.permissions", LINK_PERMISSIONS);
        private final String descriptionKey;
        private final Object[] arguments;

        /**
         * When only a key is given, the varargs array is empty, so getDescription passes zero
         * arguments.
         */
        REASON(final String descriptionKey, final Object... arguments) {
            this.descriptionKey = descriptionKey;
            this.arguments = arguments;
        }

        /**
         * Builds the message on every call from the stored key and arguments; I18nKey and String
         * arguments are passed as given, and how they are rendered is up to Lang.get.
         */
        public String getDescription() {
            return Lang.get(descriptionKey, arguments);
        }
    }
}
