package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void aFolderOfAJarNamedWithItsSlashListsItsFiles(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("keys.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new JarEntry("license-pk/"));
            out.putNextEntry(new JarEntry("license-pk/one.bin"));
            out.write(1);
        }
        URL folder = new URL("jar:" + jar.toUri() + "!/license-pk/");
        assertEquals("[license-pk/one.bin]", FileUtils.listFiles(folder, null, false).toString());
    }
}
