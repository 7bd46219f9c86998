package com.company.product.tools.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reference check of a webapp's scripts against its English bundle.
 */
class LocalizationReferenceCheckerTest {

    @Test
    void scansTheScriptsOfAWebappBelowALocalizationDirectory(@TempDir Path dir) throws Exception {
        Path appRoot = dir.resolve("localization").resolve("webapp").resolve("js").resolve("app");
        write(appRoot.resolve("localization").resolve("messages_en_US.js"), "Ext.apply(Lang, {\"admin\": {\"title\": \"Admin\"}});");
        write(appRoot.resolve("view").resolve("Admin.js"),
                "Ext.define('A', {l: Lang.admin, title: function () { return this.l.title + Ext.String.format(this.l.count, 2); }});");

        LocalizationReferenceChecker.Result result = LocalizationReferenceChecker.check(appRoot);

        assertEquals(1, result.getScannedSources());
        assertEquals("view/Admin.js:1 -> Lang.admin.count", result.getFailures().get(0).toString());
    }

    private static void write(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
