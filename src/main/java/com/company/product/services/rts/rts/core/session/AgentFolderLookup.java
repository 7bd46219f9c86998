/*
 * Finds the agent's working folder on the Linux Transporters of an agent session and records it on
 * the session. The source Transporter's folder goes into the context's HostInfo, and the proxy
 * Transporter's folder goes into proxyTransporterFolder. record runs two independent lookups, each
 * through askFolder, which resolves the Transporter, runs pwd on it through the discovery service
 * and accepts the trimmed output only when it matches SAFE_AGENT_FOLDER. A failed lookup is logged
 * as a warning and sets nothing.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AgentFolderLookup {

    static final String AGENT_FOLDER = "/opt/examplevendor/agent";

    /**
     * Passed to executeCommandLinux as the time limit for the pwd command.
     */
    static final int LOOKUP_TIMEOUT_SECONDS = 60;

    /**
     * Matches a slash-led path of letters, digits and the characters . _ / @ -; for example
     * "/home/agent" matches, while "/my dir" (space) or empty output does not.
     */
    static final Pattern SAFE_AGENT_FOLDER = Pattern.compile("/[A-Za-z0-9._/@-]+");

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    public void record(AgentSessionContext context) {

        // source Transporter

        try {
            HostInfo hostInfo = context.getHostInfo();
            // Only a known Linux source host gets a folder; a null HostInfo or any other OS type
            // skips the source lookup.
            if (hostInfo != null && HostInfo.OS_TYPE.LINUX.equals(hostInfo.getOsType())) {
                // Without a Transporter vid no command is run and the fixed AGENT_FOLDER is
                // recorded.
                String folder = context.getTransporterVid() == null ? AGENT_FOLDER :
                        askFolder(context, context.getTransporterVid(), context.getTransporterHost(), false);
                if (folder != null) {
                    hostInfo.setAgentFolder(folder);
                    alerter.l7info("services.rts.session.agent.folder", context.getUuid(), folder);
                }
            }
        } catch (Throwable t) {
            alerter.l7warn("services.rts.session.agent.folder.unknown", context.getUuid(),
                    context.getTransporterVid(), t.getMessage());
        }


        // proxy Transporter

        try {
            // Runs only when the session mounts to a proxy Transporter and that Transporter's vid
            // is known.
            if (context.isMountToProxyTransporter() && context.getProxyTransporterVid() != null) {
                String folder = askFolder(context, context.getProxyTransporterVid(), context.getProxyTransporterHost(),
                        true);
                if (folder != null) {
                    context.setProxyTransporterFolder(folder);
                    alerter.l7info("services.rts.session.proxy.folder", context.getUuid(),
                            context.getProxyTransporterVid(), folder);
                }
            }
        } catch (Throwable t) {
            alerter.l7warn("services.rts.session.agent.folder.unknown", context.getUuid(),
                    context.getProxyTransporterVid(), t.getMessage());
        }

    }

    /**
     * Returns the discovered folder, or null after logging why it is unknown; proxy limits the
     * lookup to Linux Transporters.
     */
    private String askFolder(AgentSessionContext context, String transporterVid, TransporterHost sessionCopy, boolean proxy)
            throws Exception
    {
        TransporterHost th;
        try {
            // A Transporter no longer in the inventory falls back to the copy kept in the session.
            th = InventoryUtils.getExisting(gr, transporterVid);
        } catch (ItemNoLongerExistsException e) {
            th = sessionCopy;
        }
        if (th == null) {
            alerter.l7warn("services.rts.session.agent.folder.unknown", context.getUuid(), transporterVid,
                    "no Transporter");
            return null;
        }

        // A non-Linux proxy is skipped without a warning, while the source side is already limited
        // to Linux by record.
        if (proxy && !th.isLinuxTransporter()) {
            return null;
        }

        // State is checked only when state info is present; a Transporter without it is still
        // queried.
        if (th.getStateInfo() != null && th.getState().isInaccessible()) {
            alerter.l7warn("services.rts.session.agent.folder.unknown", context.getUuid(), transporterVid,
                    "inaccessible");
            return null;
        }

        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The command's output is written into result, and the response carries only the outcome.
        ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(
                th, credential, new String[]{"-c" , "pwd"}, result, LOOKUP_TIMEOUT_SECONDS, null);
        String folder = result.toString(StandardCharsets.UTF_8.name()).trim();
        if (response != null && !response.isFailed() && SAFE_AGENT_FOLDER.matcher(folder).matches()) {
            return folder;
        } else {
            alerter.l7warn("services.rts.session.agent.folder.unknown", context.getUuid(), transporterVid,
                    response == null ? "no answer" : "exit " + response.getExitCode() + ", output \"" + folder + "\"");
            return null;
        }
    }

}
