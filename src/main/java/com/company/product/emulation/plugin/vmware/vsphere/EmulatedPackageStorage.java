/*
 * Writes a small OVA, which is a tar archive holding an OVF descriptor, a placeholder disk and a
 * manifest, stamped with the running product's short version. materialize first reads the version
 * back from any existing file through readVersion and keeps that file when the versions match,
 * ignoring case. Otherwise it builds a fresh archive in a sibling temp file through writeOva,
 * addEntry and ovfDescriptor, then moves it over the target. A package that cannot be read counts
 * as having no version, so it is rewritten.
 */
package com.company.product.emulation.plugin.vmware.vsphere;

import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OvaFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Materializes the configured transporter package as a real OVA file. The OVA carries the
 * product version inside an OVF descriptor; an existing package whose version differs from
 * the running product's is rewritten.
 */
public final class EmulatedPackageStorage {

    /**
     * These are the entry names inside the tar. The manifest text in writeOva spells out the OVF
     * entry name on its own, so both must change together.
     */
    private static final String OVF_ENTRY = "transporter.ovf";
    private static final String VMDK_ENTRY = "transporter-disk1.vmdk";
    private static final String MF_ENTRY = "transporter.mf";
    private static final String NETWORK_NAME = "VM Network";

    private EmulatedPackageStorage() {
    }

    /**
     * Ensures {@code packageFile} exists as a readable OVA stamped with the running product
     * version. A package already carrying the current version is kept; otherwise it is
     * (re)written atomically.
     */
    public static void materialize(File packageFile) throws IOException {
        // The version is read before the existence check because it serves both as the value to
        // compare and as the value to stamp.
        String version = VersionService.getProductVersion().getShortVersion();

        // readVersion gives null for an unreadable file, and equalsIgnoreCase(null) is false, so a
        // corrupt package falls through to a rewrite. For example, an existing "5.1" against a
        // running "5.1" returns early.
        if (packageFile.exists() && version.equalsIgnoreCase(readVersion(packageFile))) {
            return;
        }

        // getParentFile is null for a bare relative name such as "pkg.ova"; in that case there is
        // no directory to create.
        File parent = packageFile.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }

        // The temp file sits next to the target, for example /data/pkg.ova.emu.tmp, so the move
        // stays on one file system.
        File temp = new File(packageFile.getAbsolutePath() + ".emu.tmp");
        writeOva(temp, version);
        // ATOMIC_MOVE makes readers see either the old package or the complete new one. If the
        // file system cannot move atomically, Files.move throws and the target is left unchanged.
        Files.move(temp.toPath(), packageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String readVersion(File packageFile) {
        try {
            String descriptor = OvaFileUtils.readOvfDescriptor(packageFile);
            return OvaFileUtils.readOvfVersion(descriptor);
        } catch (Exception e) {
            return null; // unreadable/corrupt package - force a rewrite
        }
    }

    private static void writeOva(File target, String version) throws IOException {
        byte[] ovf = ovfDescriptor(version).getBytes(StandardCharsets.UTF_8);
        byte[] vmdk = "# Emulated transporter disk".getBytes(StandardCharsets.UTF_8);
        byte[] manifest = "SHA256(transporter.ovf)= emulated\n".getBytes(StandardCharsets.UTF_8);

        // Closing the stream in try-with-resources finishes the archive, which adds the tar end
        // records. The file is therefore complete before materialize moves it.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(target.toPath()))) {
            // GNU mode only matters for entry names longer than 100 characters; the current names
            // are shorter.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            addEntry(tar, OVF_ENTRY, ovf);
            addEntry(tar, VMDK_ENTRY, vmdk);
            addEntry(tar, MF_ENTRY, manifest);
        }
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size must be set before putArchiveEntry. closeArchiveEntry fails with an IOException
        // if the bytes written differ from this size, and it pads the entry to the 512-byte
        // record.
        entry.setSize(content.length);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }

    private static String ovfDescriptor(String version) {
        // The version goes into two elements whose names differ only in case, and both carry the
        // same value.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Envelope>\n"
                + "  <ProductSection>\n"
                + "    <Version>" + version + "</Version>\n"
                + "    <version>" + version + "</version>\n"
                + "  </ProductSection>\n"
                + "  <VirtualSystem>\n"
                + "    <Item><rasd:Connection>" + NETWORK_NAME + "</rasd:Connection></Item>\n"
                + "  </VirtualSystem>\n"
                + "</Envelope>\n";
    }
}
