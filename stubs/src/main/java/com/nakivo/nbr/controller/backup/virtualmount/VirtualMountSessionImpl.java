// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.backup.virtualmount;

import java.io.IOException;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A virtual mount session of the universal plugin: the iSCSI portals a transporter exposes a
 * mounted backup on, and the targets it prepared and mounted. Closing it makes the transporter
 * unmount them, which needs the maker's transporter protocol.
 */
@Getter
@Setter
public class VirtualMountSessionImpl {
    private String portal;
    private List<String> portals;
    private List<String> targetsMounted;
    private List<String> targetsPrepared;

    /**
     * Unmounts the session's targets. This build cannot command a transporter, so it fails
     * naming what stays mounted.
     */
    public void close() throws IOException {
        throw new IOException("Cannot close the virtual mount session on portal " + portal
                + ": unmounting targets " + targetsMounted + " (prepared " + targetsPrepared
                + ") needs the transporter protocol, which this build does not have");
    }
}
