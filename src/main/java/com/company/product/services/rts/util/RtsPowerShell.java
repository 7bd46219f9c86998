package com.company.product.services.rts.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Builds the PowerShell command lines that the application recovery services run on a Windows
 * recovery host through the agent, and reads the marked lines the scripts write back. A script
 * writes each value as a line "MARKER=value", and a failure as a line "RTSERROR=message" with
 * exit code 1.
 */
public final class RtsPowerShell {

    public static final String ERROR_MARKER = "RTSERROR";

    private static final String POWERSHELL = "powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -EncodedCommand ";

    private RtsPowerShell() {
    }

    /**
     * The command line that runs the script. The script is passed base64 encoded (UTF-16LE, as
     * PowerShell expects), so it needs no quoting for cmd.exe. Errors stop the script; the first
     * one is written as an error line and ends it with exit code 1.
     */
    public static String command(final String script) {
        final String wrapped = "$ErrorActionPreference = 'Stop'; $ProgressPreference = 'SilentlyContinue'; try { "
                + script
                + " } catch { Write-Output ('" + ERROR_MARKER + "=' + ($_.Exception.Message -replace '[\\r\\n]+', ' ')); exit 1 }";
        return POWERSHELL + Base64.getEncoder().encodeToString(wrapped.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * The value as a single-quoted PowerShell string literal.
     */
    public static String quote(final String value) {
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }

    /**
     * The value as a bracketed SQL Server identifier, for SQL text built inside a script.
     */
    public static String sqlName(final String value) {
        return "[" + value.replace("]", "]]") + "]";
    }

    /**
     * The values of the lines "marker=value" of the output, in their order.
     */
    public static List<String> values(final String output, final String marker) {
        final List<String> result = new ArrayList<>();
        if (output == null) {
            return result;
        }
        final String prefix = marker + "=";
        for (final String line : output.split("\\r?\\n")) {
            final String trimmed = line.trim();
            if (trimmed.startsWith(prefix)) {
                result.add(trimmed.substring(prefix.length()));
            }
        }
        return result;
    }

    /**
     * The value of the first line "marker=value" of the output, null if there is none.
     */
    public static String value(final String output, final String marker) {
        final List<String> values = values(output, marker);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The message of the error line of the output, null if the script wrote none.
     */
    public static String error(final String output) {
        return value(output, ERROR_MARKER);
    }
}
