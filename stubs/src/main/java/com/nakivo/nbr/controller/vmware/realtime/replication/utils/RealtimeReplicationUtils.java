// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.vmware.realtime.replication.utils;

import java.util.Locale;

/**
 * Helpers for real-time replication of VMware VMs.
 */
public final class RealtimeReplicationUtils {
    /** Base-name suffix of the journal disks that real-time replication adds to a replica. */
    private static final String JOURNAL_SUFFIX = "_journal";

    private RealtimeReplicationUtils() {
    }

    /**
     * True for the file of a journal disk, e.g. "[ds1] vm-replica/vm-replica_journal.vmdk" or
     * "vm-replica_journal_1.vmdk".
     */
    public static boolean isJournalDisk(String fileName) {
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(']')) + 1).trim()
                .toLowerCase(Locale.ROOT);
        if (name.endsWith(".vmdk")) {
            name = name.substring(0, name.length() - ".vmdk".length());
        }
        return name.endsWith(JOURNAL_SUFFIX) || name.matches(".*" + JOURNAL_SUFFIX + "_\\d+");
    }
}
