package com.company.product.services.agent;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.storage.PackageStorageConstants;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Installs the agent on Linux hosts over SSH and runs commands and transfers files through it, as the AIX service does
 * with the commands of Linux. Prototype scope gives each lookup its own instance, so lazily created state such as
 * transporterService is not shared between lookups.
 */
@Component("LinuxAgentService")
@Scope("prototype")
public class LinuxAgentServiceImpl extends AixAgentServiceImpl {

    /**
     * LD_LIBRARY_PATH points bhsvc at the libraries in the agent folder. The -r port is the same AGENT_PORT that
     * CHECK_STARTED_AGENT looks for.
     */
    private static final String START_BHSVC = "LD_LIBRARY_PATH=/opt/acmeapp/agent/ /opt/acmeapp/agent/bhsvc -r " + AGENT_PORT_STR;
    private static final String RUN_INSTALLER_LINUX = "/opt/acmeapp/tmp/transporter-physical-linux-installer.sh -0";
    /**
     * ss, or netstat where ss is missing, lists the listening sockets; the local address ends with ":9445". The $
     * anchor keeps 19445 or 94450 from matching. grep exits non-zero when nothing matches.
     */
    private static final String CHECK_STARTED_AGENT = "(ss -ltn 2>/dev/null || netstat -ltn) | awk '{print $4}' | grep -E '[.:]" + AGENT_PORT_STR + "$'";

    @Override
    protected String getPasswordExpiryCommand(String username) {
        return "LC_ALL=C chage -l " + shellQuote(username);
    }

    /**
     * Output without the expiry line counts as not expired.
     */
    @Override
    protected boolean isPasswordExpired(String result) {
        for (String line : result.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon < 0 || !line.substring(0, colon).trim().equals("Password expires")) {
                continue;
            }
            String value = line.substring(colon + 1).trim();
            if (value.equalsIgnoreCase("password must be changed")) {
                return true;
            }
            // "never" and any date that can't be read count as not expired.
            try {
                LocalDate expires = LocalDate.parse(value, DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US));
                return !LocalDate.now().isBefore(expires);
            } catch (DateTimeParseException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Prints "kernel::name::version::arch::pseudoname::release" from /etc/os-release, with the names that AgentOS
     * knows: Red Hat as redhat, SUSE as suse with its service pack as pseudoname, and Oracle by its full name.
     */
    @Override
    protected String getAgentOsCommand() {
        return ". /etc/os-release; " +
                "pseudoname=${VERSION_CODENAME}; " +
                "case \"$ID\" in " +
                "rhel) dist=redhat ;; " +
                "sles|sled|opensuse*) dist=suse; pseudoname=sp${VERSION_ID#*.} ;; " +
                "ol) dist=$NAME ;; " +
                "*) dist=$ID ;; " +
                "esac; " +
                "echo \"$(uname -s)::${dist}::${VERSION_ID}::$(uname -m)::${pseudoname}::$(uname -r)\"";
    }

    @Override
    protected SshConnectionInfo.TARGET_OS getTargetOs() {
        return SshConnectionInfo.TARGET_OS.LINUX;
    }

    @Override
    protected PackageStorageConstants.PACKAGE_OS getPackageOs() {
        return PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX;
    }

    @Override
    protected HostInfo.OS_TYPE getHostOsType() {
        return HostInfo.OS_TYPE.LINUX;
    }

    @Override
    protected PhysicalConstants.OS_TYPE getPhysicalOsType() {
        return PhysicalConstants.OS_TYPE.LINUX;
    }

    @Override
    protected String getStartBhsvcCommand() {
        return START_BHSVC;
    }

    @Override
    protected String getRunInstallerCommand() {
        return RUN_INSTALLER_LINUX;
    }

    @Override
    protected String getCheckStartedAgentCommand() {
        return CHECK_STARTED_AGENT;
    }
}
