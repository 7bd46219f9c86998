/*
 * Holds constants for stored packages: a list of dependent file names allowed for download, filled
 * once by the static block when the class loads, and enums that classify a package by type, form,
 * OS and architecture. It also holds KEY values whose names combine those parts.
 */
package com.company.product.services.transporter.storage;

import java.util.ArrayList;
import java.util.List;

public class PackageStorageConstants {
    /**
     * The list is public, static and not final, so any caller can change its entries or replace
     * the reference. It starts with the three names added in the static block below.
     */
    public static List<String> DEPENDENT_FILES_DOWNLOAD_SUPPORTED = new ArrayList<>();
    static {
        DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v90_x64.exe");
        DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v120_x64.exe");
        DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v170_x64.exe");
    }
    public enum PACKAGE_TYPE {
        TRANSPORTER,
        AGENT,
        TRANSPORTER_JAVA,
        BARE_METAL_RECOVERY_IMAGE,
        REAL_TIME_REPLICATION_IO_FILTER_VAIO7,
        REAL_TIME_REPLICATION_IO_FILTER_VAIO8,
        REAL_TIME_REPLICATION_JOURNAL_SERVICE,
        ACTIVE_TRANSPORTER
    }

    public enum PACKAGE_FORM {
        INSTALLER,
        ARCHIVE_ZIP,
        ARCHIVE_7Z,
        OVA,
        DISK,
        ISO
    }

    public enum PACKAGE_OS {
        WINDOWS,
        AWS_LINUX,
        LINUX,
        PHYSICAL_LINUX,
        PHYSICAL_WINDOWS,
        PHYSICAL_IBM_AIX,
        PHYSICAL_IBM_LINUX
    }

    public enum PACKAGE_ARCHITECTURE {
        x86,
        x86_64,
        arm64
    }

    /**
     * Each name joins a type, an OS, a form and an architecture in that order. For example,
     * AGENT_WINDOWS_INSTALLER_x86 is AGENT, then WINDOWS, then INSTALLER, then x86.
     */
    public enum KEY {
        TRANSPORTER_LINUX_OVA_x86_64,
        TRANSPORTER_LINUX_DISK_x86_64,
        AGENT_WINDOWS_INSTALLER_x86,
        AGENT_LINUX_INSTALLER_x86_64,
        AGENT_LINUX_INSTALLER_x86,
        TRANSPORTER_JAVA_WINDOWS_ARCHIVE_7Z_x86_64,
        TRANSPORTER_WINDOWS_ARCHIVE_7Z_x86_64,
        TRANSPORTER_PHYSICAL_WINDOWS_ARCHIVE_7Z_x86_64,
        TRANSPORTER_LINUX_INSTALLER_x86_64,
        BARE_METAL_RECOVERY_IMAGE_LINUX_ISO_x86_64,
        TRANSPORTER_AWS_LINUX_INSTALLER_x86_64,
        ACTIVE_TRANSPORTER_WINDOWS_INSTALLER_x86_64,
        ACTIVE_TRANSPORTER_LINUX_INSTALLER_x86_64
    }
}
