package com.company.product.services.autoupdate.core.updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * Stages the downloaded installer into an autoupdate staging directory.
 *
 * <p>The staged installer is always deleted first, then re-created. A hard link is preferred so the
 * installer bytes are not duplicated. {@code Files.createLink} throws an {@link IOException} when the
 * source and target live on different filesystems or volumes, in which case we fall back to a copy.
 */
final class InstallerStaging {

    /**
     * Abstraction over filesystem hard-link creation: creates {@code link} as a hard link to
     * {@code existing}.
     */
    interface Linker {
        void link(Path link, Path existing) throws IOException;
    }

    private InstallerStaging() {
    }

    /**
     * Replaces {@code target}'s content with {@code installer} using a hard link where possible, falling
     * back to a copy when linking is not possible. Returns {@code true} when a hard link was used,
     * {@code false} on the copy fallback.
     */
    static boolean linkOrCopy(File installer, File target) throws IOException {
        // Files.createLink takes (link, existing), the same order as Linker.link, so the method
        // reference fits directly.
        return linkOrCopy(installer, target, Files::createLink);
    }

    /**
     * Package-private overload that takes the {@link Linker} used to create the hard link.
     */
    static boolean linkOrCopy(File installer, File target, Linker linker) throws IOException {
        // The target is deleted first because Files.createLink fails when the link path already
        // exists. This also keeps an older staged installer from surviving a failed link.
        Path targetPath = target.toPath();
        Files.deleteIfExists(targetPath);
        try {
            linker.link(targetPath, installer.toPath());
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            // An IOException, such as a link across volumes, or an UnsupportedOperationException
            // from a filesystem without hard links falls back to a full copy. A failure of the
            // copy itself propagates to the caller.
            FileUtils.copyFile(installer, target);
            return false;
        }
    }
}
