package com.company.product.services.util.version;

import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {
    private static final String SEPARATOR = "@";
    private static final Pattern PATTERN = Pattern.compile(SEPARATOR + "([^@]*)" + SEPARATOR);
    private static final Pattern VERSION_PATTERN = Pattern.compile("/(\\d+\\.\\d+\\.\\d+\\.\\d+)/[^/]+$");
    /**
     * Read once when the class loads, so replacements always use the values present at that time.
     */
    private static final Map<String, char[]> VALUES = CollectionUtils.map(
            "productVersion", VersionService.getProductVersion().getVersion().toCharArray(),
            "productName", VersionService.getProductVersion().getProductName().toCharArray());

    /**
     * Replaces the tokens in a message, like @productVersion@, with their real values.
     * Unknown tokens are kept as they are.
     *
     * @param source the text to process
     * @return the new string when the tokens have been replaced.
     */
    public static String replaceTokens(String source) {
        if (source == null || source.isEmpty())
            return source;
        final Matcher myMatcher = PATTERN.matcher(source);
        StringBuffer sb = new StringBuffer(128);
        String token;
        char[] repl;
        int pos = 0;
        int last = 0;
        while (myMatcher.find(pos)) {
            token = myMatcher.group(1);
            if (!VALUES.containsKey(token)) {
                // An unknown token is kept, and its closing separator may open the next token.
                pos = myMatcher.end() - 1;
                continue;
            }
            // The text before the token is copied, and the value is then
            // appended as is, so a "$" or "\" in it is never read as a group reference.
            sb.append(source, last, myMatcher.start());
            repl = getReplacement(token);
            sb.append(repl);
            last = myMatcher.end();
            pos = last;
        }
        sb.append(source, last, source.length());
        return sb.toString();
    }

    /**
     * @param url the url to check.
     * @return the version from the url or null if there is no known pattern
     */
    public static String extractVersionFromUrl(String url) {
        if (url == null)
            return null;

        final Matcher matcher = VERSION_PATTERN.matcher(url);

        if (matcher.find())
            return matcher.group(1);
        else
            return null;
    }

    private static char[] getReplacement(String token) {
        final char[] value = VALUES.get(token);
        // An unknown token is given back with its separators, so "@foo@" stays "@foo@".
        return value == null ? (SEPARATOR + token + SEPARATOR).toCharArray() : value;
    }

}
