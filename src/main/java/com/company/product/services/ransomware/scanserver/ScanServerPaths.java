/*
 * Chooses a host's remote install folder: its own agent folder if set, otherwise the agent folder
 * when both credentials are set, else the transporter folder.
 */
package com.company.product.services.ransomware.scanserver;

import com.company.product.services.deploy.smb.model.HostInfo;

public final class ScanServerPaths {

    private ScanServerPaths() {
    }

    /**
     * hostInfo must not be null.
     */
    public static String agentFolder(final HostInfo hostInfo) {
        if (hostInfo.getAgentFolder() != null) {
            return hostInfo.getAgentFolder();
        }
        return hostInfo.getUsername() != null && hostInfo.getPassword() != null
            ? ScanServerServiceConstants.AGENT_FOLDER
            : ScanServerServiceConstants.TRANSPORTER_FOLDER;
    }
}
