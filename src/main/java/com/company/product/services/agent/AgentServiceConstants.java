/*
 * Holds shared constants for the agent service and a catalogue of failure reasons, each of which
 * stores a message-bundle key and any extra arguments for it. Callers pick a REASON and call its
 * public getDescription with a username and an optional port. That method either returns the
 * looked-up text as is or passes it through MessageFormat with the username, a utility name and
 * the localized requirements link. SERVICE_NAME is built once, when the class loads, from the
 * company name that VersionService reports.
 */
package com.company.product.services.agent;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public class AgentServiceConstants {
    public static final String BHSVC_ID = "bhsvc.id";
    public static final String BHSVC_EXE = "bhsvc.exe";
    public static final String PORT_3260 = "3260";
    public static final String CERTIFICATE = "certificate.pem";
    /**
     * Computed during class initialization, so it holds whatever company name VersionService
     * returns at that moment and does not change afterwards.
     */
    public static final String SERVICE_NAME = MessageFormat.format("{0} Configuration Service", VersionService.getProductVersion().getCompany());

    public static final String VM_AGENT_SERVICE_NAME = "bhsvc";

    public static final int FAST_SERVICE_POLL_MILLIS = 2000;

    /**
     * Bundle key for the requirements link. Many constants pass it as their last parameter so that
     * getDescription localizes it along with the other arguments.
     */
    private static final String LINK_REQUIREMENTS_KEY = "services.rts.link.requirements";

    public static enum REASON {

        STOPPED("services.rts.error.stopped"),
        INVALID_CREDENTIAL("services.rts.recovery.server.credentials"),
        SERVICE_TIMEOUT("services.rts.error.service.start"),
        FREE_SPACE("services.rts.error.free.space"),
        CONNECTION_TIMEOUT("services.rts.recovery.server.connection.timeout", "services.rts.link.requirements"),
        CONNECTION_TIMEOUT_WITH_PORT("services.rts.recovery.server.ssh.disabled", "services.rts.link.requirements"),
        SSH_DISABLED("services.rts.recovery.server.ssh.disabled", "services.rts.link.requirements"),
        ALREADY_EXISTS("services.rts.error.agent.exists"),
        AGENT_EXISTS_BHSVC_ID_NOT_EXISTS("services.rts.error.agent.exists.bhsvc.id.not.exists", "/opt/acmesoft/agent"),
        VMAGENT_ALREADY_EXISTS("services.rts.error.vm.agent.exists"),
        GENERIC("services.rts.error.generic"),
        UNSUPPORTED_OS("services.rts.error.os.not.supported", "services.rts.link.requirements"),
        PASSWORD_EXPIRED("services.rts.error.password.expired", "services.rts.link.requirements"),
        CREDENTIAL_NOT_FOUND("services.rts.error.credential.not.found"),
        USER_NOT_SUDO("services.rts.error.user.not.sudo"),
        SUDO_NOT_INSTALLED("services.rts.error.sudo.not.installed"),
        /**
         * Every parameter goes through Lang.get in getDescription, including plain names such as
         * "FirewallD" here, so each is looked up as a bundle key before it is used.
         */
        FIREWALLD_ENABLED("services.rts.error.firewall.running", "FirewallD", LINK_REQUIREMENTS_KEY),
        PAM_REQUIRED("services.rts.error.insufficient.permissions", "services.rts.link.permissions"),
        PARTED_NOT_INSTALLED("services.rts.error.utility.not.installed", "parted", LINK_REQUIREMENTS_KEY),
        PARTED_PERM_REQUIRED("services.rts.error.utility.permissions"),
        FDISK_NOT_INSTALLED("services.rts.error.utility.not.installed", "fdisk", LINK_REQUIREMENTS_KEY),
        FDISK_PERM_REQUIRED("services.rts.error.utility.permissions"),
        ISCSI_NOT_INSTALLED("services.rts.error.utility.not.installed", "iSCSI Initiator", LINK_REQUIREMENTS_KEY),
        ISCSI_NOT_RUN("services.rts.error.service.not.run", "iscsi", LINK_REQUIREMENTS_KEY),
        ISCSID_PERM_REQUIRED("services.rts.error.utility.permissions"),
        ISCSIADM_PERM_REQUIRED("services.rts.error.utility.permissions"),
        SELINUX_ENABLED("services.rts.error.firewall.running", "SELinux", LINK_REQUIREMENTS_KEY),
        SERVICE_NOT_STARTED("services.rts.error.generic"),
        TCP9445_BLOCKED("services.rts.error.port.closed", "TCP:9445", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        PASSWORD_AUTHENTICATION_FAILED("services.rts.error.password.required", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        MSISCSI_NOT_INSTALLED("services.rts.error.utility.not.installed", "ISCSI Initiator", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        MSISCSI_NOT_RUN("services.rts.error.service.not.run", "ISCSI Initiator", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        MSISCSI_DETECTION_ERROR("services.rts.error.service.not.run", "ISCSI Initiator", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        NET_NOT_FOUND("services.rts.error.utility.not.installed", "net.exe", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        NET_DETECTION_ERROR("services.rts.error.utility.not.installed", "net.exe", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        USER_NOT_ADMIN("services.rts.error.insufficient.permissions", "services.rts.link.permissions"),
        FIREWALL_ENABLED("services.rts.error.firewall.running", "Window Firewall", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        POWERSHELL_2_REQUIRED("services.rts.error.powershell.version"),
        SMB2_REQUIRED("services.rts.error.smb2.required", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        SHARES_DISABLED("services.rts.error.administrative.shares.required", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        ACCESS_DENIED("services.rts.error.access.denied"),
        NET_ACCESS_DENIED("services.rts.error.utility.permissions"),
        LOGON_TYPE_NOT_GRANTED("services.rts.error.logon.not.granted"),
        MSADWS_NOT_INSTALLED("services.rts.error.utility.not.installed", "AD Web Service", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        MSADWS_NOT_RUN("services.rts.error.service.not.run", "AD Web Service", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        MSADWS_DETECTION_ERROR("services.rts.error.service.not.run", "AD Web Service", AgentServiceConstants.LINK_REQUIREMENTS_KEY),
        WINDOWS_ERROR_1330("services.rts.win.error.1330");

        private final String       descriptionKey;
        /**
         * Empty when a constant lists only its key; the private getDescription checks this to
         * choose between a plain lookup and a lookup with arguments.
         */
        private final String[] parameters;

        /**
         * The varargs form lets a constant give just a key, as STOPPED does, which leaves
         * parameters as a zero-length array.
         */
        REASON(final String descriptionKey, String... parameters) {
            this.descriptionKey = descriptionKey;
            this.parameters = parameters;
        }

        /**
         * The port's value never reaches the text: for CONNECTION_TIMEOUT only whether it is null
         * matters, and a non-null port switches to CONNECTION_TIMEOUT_WITH_PORT's text. The
         * permission cases format their bundle text with the username at {0}, the utility name at
         * {1} and the localized link at {2}; for example PARTED_PERM_REQUIRED formats with
         * (username, "parted", link). A null username is rendered by MessageFormat as "null". All
         * other constants fall back to the plain description.
         */
        public String getDescription(final String username,Integer port) {
            return switch (this) {
                case CONNECTION_TIMEOUT ->
                        Objects.nonNull(port) ? CONNECTION_TIMEOUT_WITH_PORT.getDescription() : getDescription();
                // These two pass only two arguments: the username at {0} and the localized link at
                // {1}.
                case USER_NOT_SUDO, ACCESS_DENIED -> MessageFormat.format(getDescription(), username, Lang.get("services.rts.link.requirements"));
                case PARTED_PERM_REQUIRED -> MessageFormat.format(getDescription(), username, "parted", Lang.get("services.rts.link.requirements"));
                case FDISK_PERM_REQUIRED -> MessageFormat.format(getDescription(), username, "fdisk", Lang.get("services.rts.link.requirements"));
                case ISCSID_PERM_REQUIRED -> MessageFormat.format(getDescription(), username, "iscsid", Lang.get("services.rts.link.requirements"));
                case ISCSIADM_PERM_REQUIRED -> MessageFormat.format(getDescription(), username, "iscsiadm", Lang.get("services.rts.link.requirements"));
                case NET_ACCESS_DENIED -> MessageFormat.format(getDescription(), username, "Net.exe",  Lang.get("services.rts.link.requirements"));
                default -> getDescription();
            };
        }

        /**
         * With no parameters, the key is looked up directly; ArrayUtils.isEmpty also treats a null
         * array as empty. Otherwise each parameter is localized first, and the results are handed
         * to Lang.get with the key. For example, TCP9445_BLOCKED looks up "TCP:9445" and the link
         * key, then fetches the port-closed text with those two results.
         */
        private String getDescription() {
            if (ArrayUtils.isEmpty(parameters)) {
                return Lang.get(descriptionKey);
            } else {
                final String[] localizedText = Arrays.stream(parameters).map(Lang::get).toArray(String[]::new);
                return Lang.get(descriptionKey, localizedText);
            }
        }
    }
}
