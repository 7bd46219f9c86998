package com.company.product.tools.localization;

import com.company.product.services.util.expert.localization.core.operation.AbstractLocalizationFileContentOperation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Resolves the localization references that the application scripts declare, and reports the keys
 * the English bundle cannot satisfy.
 *
 * Two shapes bind a script to the bundle:
 * <ul>
 * <li>an {@code l:Lang.<module>} node binds {@code this.l} to that module for the code that follows.</li>
 * <li>{@code this.l.<key>(.<key>)*} reads a key of the nearest preceding binding, resolved as
 * {@code <module>.<key>}.</li>
 * </ul>
 *
 * A missing key handed as the first argument to {@code Ext.String.format} is reported as a failure,
 * because format() calls {@code replace()} on the undefined value and throws; any other missing key
 * is only reported as a warning.
 *
 * Strings, template literals, regular expressions and comments are masked before matching, so keys
 * mentioned there are not counted. Sources without any binding are counted as unresolvable. */
public final class LocalizationReferenceChecker
{
    /**
     * Captures the dotted module path: "l: Lang.admin.users" yields "admin.users".
     */
    private static final Pattern BINDING = Pattern.compile("\\bl\\s*:\\s*Lang\\.([A-Za-z0-9_.]+)");
    /**
     * Captures the key path after this.l: "this.l.title.short" yields "title.short". Each segment
     * must start with a letter or underscore, so bracket access is not matched.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\bthis\\.l\\.([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)");
    private static final String FORMAT_CALL = "Ext.String.format(";
    /**
     * The generated production bundle is never scanned as a source.
     */
    private static final String GENERATED_BUNDLE = "app-production.js";

    private LocalizationReferenceChecker()
    {
        // utility class, not meant to be instantiated
    }

    /** One {@code this.l.<key>} use that resolves to no message.
     *
     * formatArgument records whether the use is the subject of an Ext.String.format call and therefore
     * throws, as opposed to a read that merely renders blank. */
    public static final class Reference
    {
        private final String source;
        private final int line;
        private final String key;
        private final boolean formatArgument;

        Reference(String source, int line, String key, boolean formatArgument)
        {
            this.source = source;
            this.line = line;
            this.key = key;
            this.formatArgument = formatArgument;
        }

        public String getSource()
        {
            return source;
        }

        public int getLine()
        {
            return line;
        }

        public String getKey()
        {
            return key;
        }

        public boolean isFormatArgument()
        {
            return formatArgument;
        }

        @Override
        public String toString()
        {
            return source + ":" + line + " -> Lang." + key;
        }
    }

    /** {@code failures} carries the references that used an undefined key as the first argument of
     * {@code Ext.String.format}; {@code warnings} carries the other references to undefined keys, and
     * the counts say how much of the source was actually resolvable. */
    public static final class Result
    {
        private final List<Reference> failures;
        private final List<Reference> warnings;
        private final int scannedSources;
        private final int unresolvableSources;

        Result(List<Reference> failures, List<Reference> warnings, int scannedSources, int unresolvableSources)
        {
            this.failures = Collections.unmodifiableList(failures);
            this.warnings = Collections.unmodifiableList(warnings);
            this.scannedSources = scannedSources;
            this.unresolvableSources = unresolvableSources;
        }

        public List<Reference> getFailures()
        {
            return failures;
        }

        public List<Reference> getWarnings()
        {
            return warnings;
        }

        /** Files that declared at least one {@code Lang} binding and so could be resolved. */
        public int getScannedSources()
        {
            return scannedSources;
        }

        /** Files that declared no {@code Lang} binding, so no reference inside them could be resolved. */
        public int getUnresolvableSources()
        {
            return unresolvableSources;
        }
    }

    /** Resolves every {@code l:Lang} binding and {@code this.l} reference in the given sources against
     * the English bundle.
     *
     * @param bundleText the content of {@code messages_en_US.js}
     * @param sources the scripts to scan, keyed by a path used only for reporting
     */
    public static Result check(String bundleText, Map<String, String> sources) throws Exception
    {
        // A bundle that does not parse throws here, before any source is read.
        Set<String> known = collectKnownKeys(bundleText);

        List<Reference> failures = new ArrayList<>();
        List<Reference> warnings = new ArrayList<>();
        int scanned = 0;
        int unresolvable = 0;

        for (Map.Entry<String, String> source : sources.entrySet())
        {
            // Masking keeps every index, so offsets in the masked text stay valid for binding
            // lookup and line numbers.
            String masked = maskNonCode(source.getValue());
            TreeMap<Integer, String> bindings = collectBindings(masked);
            // Without a binding no reference can be resolved, so the file is counted and skipped.
            if (bindings.isEmpty())
            {
                unresolvable++;
                continue;
            }
            scanned++;

            Matcher matcher = REFERENCE.matcher(masked);
            while (matcher.find())
            {
                // Bindings apply by position in the text, not by scope. With binding "a" at 10 and
                // "b" at 200, a reference at 150 resolves under "a". References before the first
                // binding are skipped.
                Map.Entry<Integer, String> binding = bindings.floorEntry(matcher.start());
                if (binding == null)
                {
                    continue;
                }

                // For example, binding "admin.users" and match "title" give "admin.users.title".
                String key = binding.getValue() + "." + matcher.group(1);
                if (known.contains(key))
                {
                    continue;
                }

                Reference reference = new Reference(source.getKey(), lineOf(masked, matcher.start()), key,
                                                    isFormatArgument(masked, matcher.start(), matcher.end()));
                // A missing key that no format call reads renders blank and is only a warning. One that
                // does feed Ext.String.format throws, so it is a failure.
                if (reference.isFormatArgument())
                {
                    failures.add(reference);
                }
                else
                {
                    warnings.add(reference);
                }
            }
        }

        return new Result(failures, warnings, scanned, unresolvable);
    }

    /** Resolves the references of a webapp's {@code js/app} directory against its English bundle.
     *
     * @return {@code null} when the webapp ships no English bundle, so there is nothing to hold the
     *         references against and the check has nothing to say.
     */
    public static Result check(Path appRoot) throws Exception
    {
        // Only this fixed path is used as the English bundle.
        Path bundle = appRoot.resolve("localization").resolve("messages_en_US.js");
        if (!Files.isRegularFile(bundle))
        {
            return null;
        }

        List<Path> sources;
        try (Stream<Path> walk = Files.walk(appRoot))
        {
            sources = walk.filter(Files::isRegularFile)
                          .filter(path -> isViewSource(appRoot.relativize(path)))
                          .sorted()
                          .collect(Collectors.toList());
        }
        catch (IOException e)
        {
            // Rethrown with the directory in the message, and the original exception stays the
            // cause.
            throw new IOException("Could not scan " + appRoot + ": " + e.getMessage(), e);
        }

        Map<String, String> texts = new LinkedHashMap<>();
        for (Path source : sources)
        {
            // Keys are relative to appRoot and use forward slashes, so reports read the same on
            // every platform. The LinkedHashMap keeps the sorted order.
            texts.put(appRoot.relativize(source).toString().replace('\\', '/'), readText(source));
        }

        return check(readText(bundle), texts);
    }

    private static boolean isViewSource(Path path)
    {
        String name = path.getFileName().toString();
        if (!name.endsWith(".js") || GENERATED_BUNDLE.equals(name))
        {
            return false;
        }

        // The bundles are the definition, not consumers of it.
        return !("/" + path.toString().replace('\\', '/')).contains("/localization/");
    }

    private static String readText(Path path) throws IOException
    {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private static Set<String> collectKnownKeys(String bundleText) throws Exception
    {
        AbstractLocalizationFileContentOperation.JavascriptFileContent content = AbstractLocalizationFileContentOperation.parseJavascriptLocalization(bundleText);

        Set<String> known = new HashSet<>();
        for (String key : content.getKeys())
        {
            // A dotted key also makes every one of its prefixes known.
            for (String path = key; ; path = path.substring(0, path.lastIndexOf('.')))
            {
                known.add(path);
                // "a.b.c" adds "a.b.c", "a.b" and "a". The loop stops when no dot remains past
                // index 0, so a leading dot never produces an empty prefix.
                if (path.lastIndexOf('.') <= 0)
                {
                    break;
                }
            }
        }

        return known;
    }

    private static TreeMap<Integer, String> collectBindings(String masked)
    {
        TreeMap<Integer, String> bindings = new TreeMap<>();
        Matcher matcher = BINDING.matcher(masked);
        while (matcher.find())
        {
            // Keyed by match start, so floorEntry finds the binding in effect at any offset.
            bindings.put(matcher.start(), matcher.group(1));
        }
        return bindings;
    }

    /** Reports whether the {@code this.l.<key>} match is the first argument of an
     * {@code Ext.String.format} call, i.e. directly preceded by the call's opening parenthesis and
     * followed by a comma or the closing parenthesis.
     */
    private static boolean isFormatArgument(String masked, int start, int end)
    {
        // Step over the whitespace between the paren and the reference, without crossing anything else.
        int callEnd = start - 1;
        // Starts just before the reference. Masked comments and literals are spaces, so they are
        // stepped over as well.
        while (callEnd >= 0 && Character.isWhitespace(masked.charAt(callEnd)))
        {
            callEnd--;
        }

        // FORMAT_CALL is 18 characters and must end at the parenthesis found. In
        // "Ext.String.format( this.l.x, n)" the '(' sits at 17, so callStart is 0. Spacing before
        // the '(' or a different receiver does not match.
        int callStart = callEnd + 1 - FORMAT_CALL.length();
        if (callStart < 0 || !masked.regionMatches(callStart, FORMAT_CALL, 0, FORMAT_CALL.length()))
        {
            return false;
        }

        // The reference must be followed by a separator, never by a concatenation, so that the value
        // that reaches replace() is the reference itself.
        int after = end;
        while (after < masked.length() && Character.isWhitespace(masked.charAt(after)))
        {
            after++;
        }
        // For example, "this.l.x + y" is not a format argument, and neither is a reference at the
        // very end of the text.
        return after < masked.length() && (masked.charAt(after) == ',' || masked.charAt(after) == ')');
    }

    private static int lineOf(String text, int offset)
    {
        // Lines are 1-based and counted by '\n' only.
        int line = 1;
        for (int i = 0; i < offset; i++)
        {
            if (text.charAt(i) == '\n')
            {
                line++;
            }
        }
        return line;
    }

    // Characters after which a slash starts a regular-expression literal rather than a division.
    private static final String REGEX_CONTEXT = "(,=:[!&|?{};+-*%~^<>";

    /** Returns the source with comments and the contents of string, template and regex literals
     * replaced by spaces, leaving every code position at the index it held in the original, so that
     * references inside comments and literals are not counted. */
    private static String maskNonCode(String source)
    {
        char[] out = source.toCharArray();
        int length = source.length();
        int i = 0;
        // Holds the last significant code character. It is 0 before any, so a slash at the very
        // start opens a regex. 'v' marks a value that just ended, after which a slash is a
        // division.
        char significant = 0;
        while (i < length)
        {
            char c = source.charAt(i);
            if (c == '/' && i + 1 < length && source.charAt(i + 1) == '/')
            {
                // The newline itself is kept, so line numbers stay right.
                while (i < length && source.charAt(i) != '\n')
                {
                    out[i++] = ' ';
                }
            }
            else if (c == '/' && i + 1 < length && source.charAt(i + 1) == '*')
            {
                out[i++] = ' ';
                out[i++] = ' ';
                while (i < length && !(source.charAt(i) == '*' && i + 1 < length && source.charAt(i + 1) == '/'))
                {
                    // Newlines inside the comment are kept for line counting.
                    if (source.charAt(i) != '\n')
                    {
                        out[i] = ' ';
                    }
                    i++;
                }
                // An unterminated block comment masks everything to the end of the text.
                if (i < length)
                {
                    out[i++] = ' ';
                    if (i < length)
                    {
                        out[i++] = ' ';
                    }
                }
            }
            else if (c == '"' || c == '\'' || c == '`')
            {
                // The whole literal is masked, delimiters included.
                i = maskQuoted(source, out, i, c);
                significant = 'v';
            }
            else if (c == '/' && isRegexContext(significant))
            {
                i = maskRegex(source, out, i);
                significant = 'v';
            }
            else
            {
                if (!Character.isWhitespace(c))
                {
                    // Identifiers, digits and ')' are not in REGEX_CONTEXT, so in "a / b" and "f()
                    // / 2" the slash is a division.
                    significant = c;
                }
                i++;
            }
        }
        return new String(out);
    }

    private static int maskQuoted(String source, char[] out, int start, char delimiter)
    {
        int length = source.length();
        int i = start;
        out[i++] = ' ';
        while (i < length)
        {
            char c = source.charAt(i);
            // Both characters of an escape are masked, except that an escaped line break keeps its
            // '\n' so lines still count.
            if (c == '\\')
            {
                out[i] = ' ';
                if (i + 1 < length && source.charAt(i + 1) != '\n')
                {
                    out[i + 1] = ' ';
                }
                i += 2;
                continue;
            }
            if (c == '\n')
            {
                // Only a template literal may span lines; any other literal ends at the line break, so
                // a stray quote cannot mask the rest of the file.
                if (delimiter == '`')
                {
                    out[i++] = '\n';
                    continue;
                }
                return i;
            }
            out[i++] = ' ';
            if (c == delimiter)
            {
                return i;
            }
        }
        // Unterminated at the end of the text, so everything after the opening quote is masked.
        return i;
    }

    private static int maskRegex(String source, char[] out, int start)
    {
        int length = source.length();
        int i = start;
        out[i++] = ' ';
        while (i < length)
        {
            char c = source.charAt(i);
            if (c == '\n')
            {
                // An unterminated regex ends at the line break: leave the rest of the source untouched.
                return i;
            }
            // An escaped slash does not end the literal, so /a\/b/ is masked as one.
            if (c == '\\')
            {
                out[i] = ' ';
                if (i + 1 < length)
                {
                    out[i + 1] = ' ';
                }
                i += 2;
                continue;
            }
            out[i++] = ' ';
            if (c == '/')
            {
                return i;
            }
        }
        return i;
    }

    private static boolean isRegexContext(char significant)
    {
        return significant == 0 || REGEX_CONTEXT.indexOf(significant) >= 0;
    }
}
