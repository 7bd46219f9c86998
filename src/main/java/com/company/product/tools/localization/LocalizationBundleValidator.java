package com.company.product.tools.localization;

import com.company.product.services.util.expert.localization.core.operation.AbstractLocalizationFileContentOperation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Build-time guard for the localization bundles consumed by the Director UI.
 *
 * Every {@code messages_*.js} bundle below the given webapp roots is parsed as a JavaScript
 * localization file; any bundle that fails to parse is reported.
 *
 * It also resolves the {@code this.l.<key>} references inside each root's {@code js/app} sources
 * against the English message bundle (see {@link LocalizationReferenceChecker}). Missing keys used as
 * the first argument of {@code Ext.String.format} fail the check; other missing keys are only
 * reported as warnings.
 *
 * <p>Fails the JVM with exit code 1 when a bundle is malformed or the reference check fails; exit
 * code 2 when invoked without any root directory. Root directories that do not exist are skipped. */
public final class LocalizationBundleValidator
{
    private static final String BUNDLE_PREFIX = "messages_";
    private static final String BUNDLE_SUFFIX = ".js";


    private LocalizationBundleValidator()
    {
        // utility class, not meant to be instantiated
    }


    public static void main(String[] args)
    {
        // Exit code 2 marks a usage error, kept apart from exit code 1 for failed validation.
        if (args.length < 1)
        {
            System.err.println("Usage: LocalizationBundleValidator <webapp-root-dir> [<webapp-root-dir> ...]");
            System.exit(2);
        }

        List<String> failures = new ArrayList<>();
        int validated = 0;

        for (String root : args)
        {
            Path rootPath = Paths.get(root);
            // A missing root is only logged. It neither fails the run nor adds to the count.
            if (!Files.isDirectory(rootPath))
            {
                System.out.println("Localization bundle validation: skipping missing root " + rootPath);
                continue;
            }

            List<Path> bundles;
            try (Stream<Path> walk = Files.walk(rootPath))
            {
                // Sorted so the report lists bundles in a stable order.
                bundles = walk.filter(Files::isRegularFile)
                              .filter(LocalizationBundleValidator::isLocalizationBundle)
                              .sorted()
                              .collect(Collectors.toList());
            }
            catch (IOException e)
            {
                // A root that cannot be walked is a failure, but the remaining roots are still
                // scanned.
                failures.add(rootPath + " -> could not scan directory: " + e.getMessage());
                continue;
            }

            for (Path bundle : bundles)
            {
                // Counted before parsing, so the total includes bundles that fail.
                validated++;
                try
                {
                    String text = new String(Files.readAllBytes(bundle), StandardCharsets.UTF_8);
                    AbstractLocalizationFileContentOperation.parseJavascriptLocalization(text);
                }
                catch (Throwable t)
                {
                    // Throwable is caught, so any parser problem, even an Error, becomes one
                    // reported line and the remaining bundles are still checked.
                    failures.add(bundle + " -> " + describe(t));
                }
            }
        }

        System.out.println("Localization bundle validation: checked " + validated + " " + BUNDLE_PREFIX + "*" + BUNDLE_SUFFIX + " file(s).");

        // The reference check parses the English bundle again, so it runs only once every bundle
        // has parsed.
        if (!failures.isEmpty())
        {
            System.err.println("Invalid localization bundle(s) detected. The Director parses these files as JSON at startup; a syntax error aborts localization import and hides languages from the UI (NJM-186017). Use straight double quotes to delimit strings (not backticks), and replace or escape any inner double quotes (for example use single quotes inside HTML attributes).");
            for (String failure : failures)
            {
                System.err.println("  - " + failure);
            }
            System.exit(1);
        }

        boolean referencesValid = checkReferences(args);

        if (!referencesValid)
        {
            System.exit(1);
        }
    }

    /** Resolves the {@code this.l} references that the UI scripts under each root's {@code js/app}
     * declare against the English bundle and prints the warnings and failures found.
     *
     * @return false when a check could not run or a reference that feeds {@code Ext.String.format}
     *         points at a missing key
     */
    private static boolean checkReferences(String[] roots)
    {
        // Stays true when no root has a js/app directory or an English bundle.
        boolean passed = true;
        for (String root : roots)
        {
            Path appRoot = Paths.get(root).resolve("js").resolve("app");
            if (!Files.isDirectory(appRoot))
            {
                continue;
            }

            LocalizationReferenceChecker.Result result;
            try
            {
                result = LocalizationReferenceChecker.check(appRoot);
            }
            catch (Throwable t)
            {
                // A root whose check throws fails the run, yet the remaining roots are still
                // checked.
                System.err.println("Localization reference check failed for " + appRoot + ": " + describe(t));
                passed = false;
                continue;
            }

            if (result == null)
            {
                // This root has no English bundle, so there is nothing to resolve against and
                // nothing is reported.
                continue;
            }

            System.out.println("Localization reference check: resolved " + result.getScannedSources()
                               + " source(s) against the English bundle, " + result.getUnresolvableSources()
                               + " skipped with no Lang binding, " + result.getWarnings().size() + " blank-text reference(s).");

            // Warnings are printed but never change the result.
            for (LocalizationReferenceChecker.Reference warning : result.getWarnings())
            {
                System.out.println("  [warning] missing localization key renders blank: " + warning);
            }

            if (!result.getFailures().isEmpty())
            {
                System.err.println("Missing localization key(s) used as the first argument of Ext.String.format. The value is undefined at runtime, so format() calls replace() on it and throws, leaving the dialog that was rendering stuck (NJM-190912). Define the key, or stop formatting it.");
                for (LocalizationReferenceChecker.Reference failure : result.getFailures())
                {
                    System.err.println("  - " + failure);
                }
                passed = false;
            }
        }

        return passed;
    }

    private static boolean isLocalizationBundle(Path path)
    {
        // Matches on the file name anywhere below the root: messages_de_DE.js qualifies,
        // messages.js does not.
        String name = path.getFileName().toString();
        return name.startsWith(BUNDLE_PREFIX) && name.endsWith(BUNDLE_SUFFIX);
    }

    private static String describe(Throwable throwable)
    {
        StringBuilder sb = new StringBuilder();
        // Walks the cause chain, e.g. "IllegalStateException: bad | caused by: IOException: eof".
        for (Throwable current = throwable; current != null; current = current.getCause())
        {
            if (sb.length() > 0)
            {
                sb.append(" | caused by: ");
            }
            sb.append(current.getClass().getSimpleName()).append(": ").append(current.getMessage());
        }
        return sb.toString();
    }
}
