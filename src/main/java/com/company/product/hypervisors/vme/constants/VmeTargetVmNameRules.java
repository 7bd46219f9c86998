package com.company.product.hypervisors.vme.constants;

import java.util.regex.Pattern;

/**
 * Validates VME target VM names.
 */
public final class VmeTargetVmNameRules {

    /**
     * Any single occurrence rejects the name: double quote, backslash, backtick, dollar, slash or
     * a control character 0x00 to 0x1F. A space (0x20) is allowed.
     */
    private static final Pattern UNSUPPORTED_CHARS =
            Pattern.compile("[\"\\\\`$/\\x00-\\x1F]");

    private VmeTargetVmNameRules() {
        // utility
    }

    /**
     * Returns true if {@code targetVmName} is a supported target VM name.
     * <p>
     * Rejects null or blank names, names containing {@code /}, double quote, backslash, backtick,
     * {@code $} or ASCII control characters, and the dot-segment names {@code .} and {@code ..}.
     */
    public static boolean isSupported(final String targetVmName) {
        // The trim only catches whitespace-only names, and the original string is checked below,
        // so " vm " is accepted.
        if (targetVmName == null || targetVmName.trim().isEmpty()) {
            return false;
        }
        // Only exact matches are rejected, so "..." and ".vm" pass.
        if (".".equals(targetVmName) || "..".equals(targetVmName)) {
            return false;
        }
        return !UNSUPPORTED_CHARS.matcher(targetVmName).find();
    }
}
