package com.company.product.services.i18n;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.keys.I18nKey;
import com.nakivo.nbr.controller.execution.ActionException.FailureReason;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps English failure-reason strings to translatable {@link I18nKey}s.
 *
 * <p>Each known fragment ({@link FailureReason#getMessage()} messages and a few other English
 * strings) is converted into an {@link I18nKey}; anything else is returned unchanged.</p>
 */
public final class FailureReasonLocalizer {

    /** I18n key prefix for {@link FailureReason} messages, excluding {@link #UNTRANSLATED}. */
    static final String ACTION_KEY_PREFIX = "failure.reason.action.";
    /** Failure reasons whose messages are left untranslated. */
    static final Set<FailureReason> UNTRANSLATED = Collections.unmodifiableSet(EnumSet.of(
            FailureReason.NESTED,
            FailureReason.MS_GRAPH_TOO_MANY_REQUESTS,
            FailureReason.MS_GRAPH_INTERNAL_SERVER_ERROR,
            FailureReason.MS_GRAPH_SERVICE_UNAVAILABLE,
            FailureReason.MS_API_QUOTA_EXCEEDED,
            FailureReason.NO_BUFFER_SPACE_AVAILABLE
    ));
    /** English failure-reason fragments that are not a {@link FailureReason} message. */
    static final Map<String, String> OTHER_KEYS = Map.of(
            "Transporter process terminated", "failure.reason.transporter.process.terminated",
            "Object with given attribute(s) already exists", "failure.reason.object.already.exists",
            "Connection refused", "failure.reason.connection.refused",
            "Connection timed out", "failure.reason.connection.timed.out",
            "Connect timed out", "failure.reason.connect.timed.out",
            "Read timed out", "failure.reason.read.timed.out",
            "No route to host", "failure.reason.no.route.to.host",
            "Network is unreachable", "failure.reason.network.unreachable"
    );
    /** Translatable form of a failure reason plus the parenthesized suffix appended to it. */
    static final String DETAIL_KEY = "failure.reason.detail";
    /** Translatable form of a {@code Connect to <target> failed: <reason>} failure reason. */
    static final String CONNECT_FAILED_KEY = "failure.reason.connect.failed";
    /**
     * The reluctant first group ends the target at the first " failed: ". DOTALL lets the reason
     * span several lines.
     */
    private static final Pattern CONNECT_FAILED
            = Pattern.compile("Connect to (.+?) failed: (.+)", Pattern.DOTALL);

    /** English parameterized failure-reason fragments, as regular expressions matched against the whole reason. */
    static final Map<Pattern, String> PATTERN_KEYS = Map.of(
            Pattern.compile("cannot connect to \"([^\"]+)\" - retry limit reached"),
            "failure.reason.ssh.connect.timeout",
            Pattern.compile("cannot connect to \"([^\"]+)\" via proxy (.+) - retry limit reached"),
            "failure.reason.ssh.connect.proxy.timeout",
            Pattern.compile("cannot authenticate on \"([^\"]+)\""),
            "failure.reason.ssh.auth.failed"
    );
    /** A detail appended as {@code <reason> (<detail>)}. */
    private static final Pattern TRAILING_DETAIL = Pattern.compile("(.+) \\(([^()]+)\\)", Pattern.DOTALL);
    /** English failure-reason string to its translation key. */
    static final Map<String, String> KEYS = buildKeys();

    private FailureReasonLocalizer() {
    }

    /**
     * Returns the translatable form of a failure reason, or the reason unchanged when it is no
     * known English string.
     */
    public static Object localize(@N Object reason) {
        // Only Strings are translated. Null and any other object are returned as they are.
        if (reason instanceof String text) {
            I18nKey key = toKey(text);
            if (key != null) {
                return key;
            }
        }
        return reason;
    }

    /**
     * Composes the translatable form: a known fragment is matched as a whole, then the
     * connect-failed and parameterized patterns are tried, otherwise a trailing
     * {@code (detail)} suffix is stripped, the rest translated, and the detail re-appended verbatim.
     */
    @N
    private static I18nKey toKey(String text) {
        // An exact known string is tried first, so it wins over any pattern it might also match.
        String key = KEYS.get(text);
        if (key != null) {
            return Lang.toKey(key);
        }
        var connectFailed = CONNECT_FAILED.matcher(text);
        if (connectFailed.matches()) {
            // The reason after the colon is localized again, so a known fragment there is
            // translated too. The target is passed through verbatim.
            return Lang.toKey(CONNECT_FAILED_KEY, connectFailed.group(1), localize(connectFailed.group(2)));
        }
        // Map.of iterates in no fixed order, so the patterns must not overlap. The current ones
        // are disjoint because of the " - retry" and " via proxy" text after the quote.
        for (var entry : PATTERN_KEYS.entrySet()) {
            Matcher matcher = entry.getKey().matcher(text);
            if (matcher.matches()) {
                // Capture groups become positional key arguments, in order.
                Object[] arguments = new Object[matcher.groupCount()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = matcher.group(i + 1);
                }
                return Lang.toKey(entry.getValue(), arguments);
            }
        }
        // The greedy first group splits at the last " (", so the detail can hold no parentheses.
        // For example, "Read timed out (10s)" gives DETAIL_KEY(read-timed-out key, "10s"). The
        // recursion also handles "X (a) (b)".
        var detail = TRAILING_DETAIL.matcher(text);
        if (detail.matches()) {
            I18nKey textKey = toKey(detail.group(1));
            // If the part before the detail is unknown, the whole text stays untranslated rather
            // than being partly translated.
            if (textKey != null) {
                return Lang.toKey(DETAIL_KEY, textKey, detail.group(2));
            }
        }
        return null;
    }

    static String keyOf(FailureReason reason) {
        // Locale.ROOT keeps the lowercasing independent of the default locale. For example, NESTED
        // gives "failure.reason.action.nested".
        return ACTION_KEY_PREFIX + reason.name().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> buildKeys() {
        Map<String, String> keys = new HashMap<>();
        for (FailureReason reason : FailureReason.values()) {
            if (!UNTRANSLATED.contains(reason)) {
                // When several reasons share a message, the first in declaration order keeps the
                // key.
                keys.putIfAbsent(reason.getMessage(), keyOf(reason));
            }
        }
        // These are added last, so a FailureReason message equal to one of these strings keeps its
        // action key.
        OTHER_KEYS.forEach(keys::putIfAbsent);
        return Collections.unmodifiableMap(keys);
    }
}
