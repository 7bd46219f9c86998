package com.company.product.services.util.logging;

import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for writing long listings to a dump alerter at debug level, in chunks of lines so that no
 * single log record grows too large.
 */
public final class LogDump {

    static final int CHUNK_LINES = 200;

    private LogDump() {
    }

    public static boolean isDebugEnabled(Alerter alerter) {
        return alerter != null && alerter.getLogger().isDebugEnabled();
    }

    /**
     * Writes the title and the lines, CHUNK_LINES lines per record, each record headed by the title
     * and its part number. Nothing is written unless the alerter logs at debug level.
     */
    public static void debugInChunks(Alerter alerter, String title, Collection<?> lines) {
        if (!isDebugEnabled(alerter) || lines == null) {
            return;
        }
        int parts = Math.max(1, (lines.size() + CHUNK_LINES - 1) / CHUNK_LINES);
        Iterator<?> iterator = lines.iterator();
        for (int part = 1; part <= parts; part++) {
            StringBuilder sb = new StringBuilder(title).append(" (").append(part).append('/').append(parts).append(", ")
                .append(lines.size()).append(" total):");
            for (int i = 0; i < CHUNK_LINES && iterator.hasNext(); i++) {
                sb.append(System.lineSeparator()).append(iterator.next());
            }
            alerter.debug(sb.toString());
        }
    }
}
