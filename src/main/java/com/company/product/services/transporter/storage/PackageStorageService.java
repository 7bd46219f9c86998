/*
 * Maps each combination of package type, OS, form and architecture to a file under the relative
 * "packages" directory, records versions read from those files, and hands out package files with
 * their dependencies on request. At startup init reads versions out of archives, installers and
 * the OVA into the shared PACKAGE_NAME_TO_VERSION map, then derives the transporter version bounds
 * from that map, so the bounds step needs the read to have run first. A lookup builds a string key
 * with createKey, finds the PackageInfo in the static table, and resolves the file, taking the
 * newest file when the name is a folder. When a download is asked for, a
 * DownloadTransporterPackageIntegration found through IntegrationLocatorService fetches the file
 * before its existence is checked. Version entries are read again after OVA downloads, and the
 * Java transporter archive's version is filled lazily.
 */
package com.company.product.services.transporter.storage;

import com.company.product.emulation.plugin.vmware.vsphere.EmulatedPackageStorage;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.storage.PackageStorageConstants.KEY;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_ARCHITECTURE;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_FORM;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_TYPE;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse;
import com.company.product.services.transporter.storage.model.DependencyInfo;
import com.company.product.services.transporter.storage.model.PackageInfo;
import com.company.product.services.transporter.storage.operation.DownloadTransporterPackageIntegration;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ArchiveUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.OvaFileUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_ARCHITECTURE.*;
import static com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_FORM.*;
import static com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS.*;
import static com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_TYPE.*;

/**
 * Spring service whose static tables are shared by every instance. The injected locator and
 * alerter only exist after injection, which is why version reading happens in init and not in the
 * static block.
 */
@Service
@SuppressWarnings({"unchecked", "rawtypes"})
public class PackageStorageService {

    // Finds DownloadTransporterPackageIntegration instances by KEY values built from the same
    // string that createKey makes for the table.
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    // Receives progress logs and errors; most private helpers report their failures here instead
    // of throwing.
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    // Key - packageType_packageOs_packageForm_packageArchitecture = fileName
    private static final Map<String, PackageInfo> PACKAGE_ID_TO_NAME;

    // Name of the entry read inside each archive or installer to get its version string.
    private static final String VERSION_FILE = "version";

    // Jar looked up under the java/ folder of the Java transporter 7z; its manifest carries the
    // version.
    private static final String JAVA_TRANSPORTER_JAR_FILE = "transporter-0.1.0.jar";
    // files
    private static final String NAME_WINDOWS64_TRANSPORTER = "transporter-windows.7z";
    private static final String NAME_LINUX64_TRANSPORTER_OVA = "transporter-vmware-linux.ova";
    private static final String NAME_LINUX64_TRANSPORTER_DISK = "transporter-nutanix-linux.vmdk";
    private static final String NAME_LINUX64_TRANSPORTER_INSTALLER = "transporter-linux-installer.sh";
    private static final String NAME_AWS_LINUX_TRANSPORTER64_INSTALLER = "transporter-aws-installer.sh";
    private static final String NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER = "transporter-physical-linux-installer.sh";
    private static final String NAME_PHYSICAL_IBM_AIX_TRANSPORTER_INSTALLER = "transporter-physical-ibm-aix-installer.sh";

    private static final String NAME_PHYSICAL_WINDOWS_TRANSPORTER64 = "transporter-physical-windows.7z";

    private static final String NAME_JAVA_LINUX_TRANSPORTER = "transporter-java-linux.sh";
    private static final String NAME_JAVA_LINUX_ARM64_TRANSPORTER = "transporter-java-arm64.sh";
    // Public so other code can name this archive; it is also the map key for the lazily read Java
    // transporter version.
    public static final String NAME_WINDOWS64_TRANSPORTER_JAVA = "transporter-java-windows.7z";

    private static final String NAME_AGENT_WINDOWS32_ARCHIVE = "agent-windows32.7z";
    private static final String NAME_AGENT_LINUX3264_INSTALLER = "agent-linux.sh";

    // Dependency file names of both Windows transporter archives; they are looked up directly
    // under packages, never inside a folder.
    public static final String NAME_VC_REDIST_V90_X64 = "vcredist_v90_x64.exe";
    public static final String NAME_VC_REDIST_V120_X64 = "vcredist_v120_x64.exe";
    public static final String NAME_VC_REDIST_V170_X64 = "vcredist_v170_x64.exe";

    private static final String NAME_VM_AGENT_WINDOWS32_INSTALLER = "agent-windows32.exe";

    // Served through getBootableMediaIsoFile; it is in the table but not in readPackageVersions,
    // so it never gets a version entry.
    private static final String NAME_BMR_BOOTABLE_MEDIA_ISO = "bmr-bootable-media.iso";
    // Used only by getBootableMediaPatchFile and absent from the package table.
    private static final String NAME_BMR_BOOTABLE_MEDIA_PATCH_FILE = "bmr-bootable-media-patch.txt";

    // When a name like this is a folder on disk, every lookup uses the newest file inside it.
    public static final String NAME_IO_FILTER_FOLDER_VAIO7 = "iofilter-vaio7";
    public static final String NAME_IO_FILTER_FOLDER_VAIO8 = "iofilter-vaio8";

    // Read for a version in readPackageVersions like the archives, with the same folder
    // resolution.
    private static final String NAME_JOURNAL_SERVICE_FOLDER = "journalservice";

    private static final String NAME_ACTIVE_TRANSPORTER_WINDOWS32_INSTALLER = "direct-connect-transporter-windows-installer.exe";
    public static final String NAME_ACTIVE_TRANSPORTER_LINUX_INSTALLER = "direct-connect-transporter-linux-installer.sh";

    // Key - package fileName = version
    public static final Map<String, String> PACKAGE_NAME_TO_VERSION = new ConcurrentHashMap<>();

    static {
        // Built once at class load from alternating key and PackageInfo arguments. Several keys
        // share one file, for example both agent-linux.sh keys and the AWS installer for two
        // architectures, so a file name alone does not identify a key. Each DependencyInfo holds a
        // file name, the exit codes later returned by getSuccessOn, and the flag returned by
        // isOptional; the arm64 AWS installer differs from the x86_64 one only in its Java
        // dependency.
        PACKAGE_ID_TO_NAME = CollectionUtils.map(
                // installer
                createKey(TRANSPORTER, LINUX, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_LINUX64_TRANSPORTER_INSTALLER,
                        DependencyInfo.dependsOn(NAME_JAVA_LINUX_TRANSPORTER, new int[]{0}, false)),
                createKey(TRANSPORTER, AWS_LINUX, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_AWS_LINUX_TRANSPORTER64_INSTALLER,
                        DependencyInfo.dependsOn(NAME_JAVA_LINUX_TRANSPORTER, new int[]{0}, false)),
                createKey(TRANSPORTER, AWS_LINUX, INSTALLER, arm64), PackageInfo.describe(
                        NAME_AWS_LINUX_TRANSPORTER64_INSTALLER,
                        DependencyInfo.dependsOn(NAME_JAVA_LINUX_ARM64_TRANSPORTER, new int[]{0}, false)),
                // disk
                createKey(TRANSPORTER, LINUX, OVA, x86_64), PackageInfo.describe(
                        NAME_LINUX64_TRANSPORTER_OVA),
                createKey(TRANSPORTER, LINUX, DISK, x86_64), PackageInfo.describe(
                        NAME_LINUX64_TRANSPORTER_DISK),
                // installer
                createKey(TRANSPORTER, PHYSICAL_LINUX, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER),
                // IBM AIX Transporter
                createKey(TRANSPORTER, PHYSICAL_IBM_AIX, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_PHYSICAL_IBM_AIX_TRANSPORTER_INSTALLER),
                // installer
                createKey(TRANSPORTER, WINDOWS, ARCHIVE_7Z, x86_64), PackageInfo.describe(
                        NAME_WINDOWS64_TRANSPORTER,
                        DependencyInfo.dependsOn(NAME_VC_REDIST_V90_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                        DependencyInfo.dependsOn(NAME_VC_REDIST_V120_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                        DependencyInfo.dependsOn(NAME_VC_REDIST_V170_X64, new int[]{0, 1603, 1638, 3010, 5100}, false)),
                // installer
                createKey(TRANSPORTER, PHYSICAL_WINDOWS, ARCHIVE_7Z, x86_64), PackageInfo.describe(
                        NAME_PHYSICAL_WINDOWS_TRANSPORTER64,
                        DependencyInfo.dependsOn(NAME_VC_REDIST_V90_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                        DependencyInfo.dependsOn(NAME_VC_REDIST_V120_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                        DependencyInfo.dependsOn(NAME_VC_REDIST_V170_X64, new int[]{0, 1603, 1638, 3010, 5100}, false)),
                // archive
                createKey(TRANSPORTER_JAVA, WINDOWS, ARCHIVE_7Z, x86_64), PackageInfo.describe(
                        NAME_WINDOWS64_TRANSPORTER_JAVA),
                // archive
                createKey(AGENT, WINDOWS, ARCHIVE_7Z, x86), PackageInfo.describe(
                        NAME_AGENT_WINDOWS32_ARCHIVE),
                // installer
                createKey(AGENT, LINUX, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_AGENT_LINUX3264_INSTALLER),
                // installer
                createKey(AGENT, LINUX, INSTALLER, x86), PackageInfo.describe(
                        NAME_AGENT_LINUX3264_INSTALLER),
                // installer
                createKey(AGENT, WINDOWS, INSTALLER, x86), PackageInfo.describe(
                        NAME_VM_AGENT_WINDOWS32_INSTALLER),
                // iso
                createKey(BARE_METAL_RECOVERY_IMAGE, LINUX, ISO, x86_64), PackageInfo.describe(
                        NAME_BMR_BOOTABLE_MEDIA_ISO),
                // zip folder
                createKey(REAL_TIME_REPLICATION_IO_FILTER_VAIO7, LINUX, ARCHIVE_ZIP, x86_64), PackageInfo.describe(
                        NAME_IO_FILTER_FOLDER_VAIO7),
                // zip folder
                createKey(REAL_TIME_REPLICATION_IO_FILTER_VAIO8, LINUX, ARCHIVE_ZIP, x86_64), PackageInfo.describe(
                        NAME_IO_FILTER_FOLDER_VAIO8),
                // installer
                createKey(REAL_TIME_REPLICATION_JOURNAL_SERVICE, LINUX, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_JOURNAL_SERVICE_FOLDER),
                // installer
                createKey(AGENT, WINDOWS, INSTALLER, x86), PackageInfo.describe(
                        NAME_VM_AGENT_WINDOWS32_INSTALLER),
                createKey(ACTIVE_TRANSPORTER, WINDOWS, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_ACTIVE_TRANSPORTER_WINDOWS32_INSTALLER),
                createKey(ACTIVE_TRANSPORTER, LINUX, INSTALLER, x86_64), PackageInfo.describe(
                        NAME_LINUX64_TRANSPORTER_INSTALLER));
    }

    // Runs once after injection. A failure while reading versions is logged, so the bounds step
    // still runs with whatever versions were stored; a failure in that second step is not caught
    // and propagates out of init.
    @PostConstruct
    public void init() {
        try {
            readPackageVersions();
        } catch (Throwable e) {
            alerter.error(e);
        }
        setupMinimumTransporterVersion();
    }

    // Builds two maps: every table key to its configured file name, and each file actually present
    // to its version and size.
    public PackagesInformationResponse getPackagesInformation() throws PackageStorageException {
        try {
            Map<String, String> packageIdToName = new HashMap<>();
            Map<String, PackagesInformationResponse.FileInfo> packageNameToInfo = new HashMap<>();

            for (String key : PACKAGE_ID_TO_NAME.keySet()) {
                String fileName = PACKAGE_ID_TO_NAME.get(key).getFileName();
                packageIdToName.put(key, fileName);

                // Relative path, so it resolves against the process working directory.
                File packageFile = new File("packages", fileName);

                // For a folder the newest file stands in; getNewestInFolder returns null for an
                // empty folder, and the next check skips it.
                if (packageFile.exists() && packageFile.isDirectory()) {
                    packageFile = getNewestInFolder(packageFile);
                }

                if (packageFile != null && packageFile.exists()) {
                    // The version is looked up by the configured name, while the info entry below
                    // is keyed by the resolved file's own name, so for a folder the two names
                    // differ. Keys sharing one file, such as the two agent-linux.sh keys, write
                    // the same entry twice.
                    String version = PACKAGE_NAME_TO_VERSION.get(fileName);
                    Long size = packageFile.exists() ? packageFile.length() : 0L;
                    packageNameToInfo.put(packageFile.getName(), new PackagesInformationResponse.FileInfo(version, size));
                }
            }

            return new PackagesInformationResponse("packages", packageNameToInfo, packageIdToName);
        } catch (Throwable t) {
            // Every failure, runtime errors included, reaches callers as PackageStorageException.
            throw new PackageStorageException(t);
        }
    }

    // Picks the table entry a host would be upgraded with and returns its stored version. Returns
    // null when the host has no runtime info, is neither Windows nor a Linux transporter, or when
    // the key or its version is missing.
    public String getUpgradePackageVersion(TransporterHost th) {
        RuntimeInfo runtimeInfo = th.getRuntimeInfo();
        if (runtimeInfo == null) {
            return null;
        }

        // AIX hosts skip key building and read the AIX installer version directly.
        if (th.isAixTransporter()) {
            return PACKAGE_NAME_TO_VERSION.get(NAME_PHYSICAL_IBM_AIX_TRANSPORTER_INSTALLER);
        }

        boolean windows = runtimeInfo.isWindows();
        if (windows || th.isLinuxTransporter()) {
            PACKAGE_TYPE type = th.isVmAgent() ?
                    PACKAGE_TYPE.AGENT :
                    PACKAGE_TYPE.TRANSPORTER;
            // Example with plain enum names: a Windows host of type PHYSICAL that is not a VM
            // agent gives TRANSPORTER_PHYSICAL_WINDOWS_ARCHIVE_7Z_x86_64, which maps to
            // transporter-physical-windows.7z. A Windows VM agent on a host of another type gives
            // AGENT_WINDOWS_ARCHIVE_7Z_x86, which maps to agent-windows32.7z.
            PACKAGE_OS os = windows ?
                    (th.getType() == TransporterHost.TYPE.PHYSICAL ? PHYSICAL_WINDOWS : WINDOWS) :
                    (th.getType() == TransporterHost.TYPE.AWS ? AWS_LINUX :
                            (th.getType() == TransporterHost.TYPE.PHYSICAL ? PHYSICAL_LINUX : LINUX));
            PACKAGE_FORM form = windows ?
                    ARCHIVE_7Z :
                    INSTALLER;
            // Only Windows VM agents use x86; Linux agents resolve to x86_64, whose entry shares
            // agent-linux.sh with the x86 one.
            PACKAGE_ARCHITECTURE arch = windows && th.isVmAgent() ?
                    x86 :
                    x86_64;
            PackageInfo packageInfo = PACKAGE_ID_TO_NAME.get(createKey(type, os, form, arch));
            return packageInfo == null ? null : PACKAGE_NAME_TO_VERSION.get(packageInfo.getFileName());
        }

        return null;
    }

    // Resolves the request's four values to a table entry, then the main file, then its
    // dependencies. This order makes a missing main file fail before any dependency download
    // starts.
    public GetPackageResponse getPackage(GetPackageRequest request) throws PackageStorageException {
        try {
            String key = createKey(
                    request.getPackageType(),
                    request.getPackageOs(),
                    request.getPackageForm(),
                    request.getPackageArchitecture());

            PackageInfo packageInfo = PACKAGE_ID_TO_NAME.get(key);
            if (packageInfo == null) {
                // Thrown inside the try, so callers see it wrapped in a second
                // PackageStorageException by the catch below.
                throw new PackageStorageException(Lang.toKey("services.transporter.storage.no.such.package"));
            }

            File packageFile = collectPackageFile(request, packageInfo);

            List<GetPackageResponse.Dependency> dependencyFiles = collectPackageDependencies(request, packageInfo);

            return new GetPackageResponse(packageFile, dependencyFiles);
        } catch (Throwable t) {
            throw new PackageStorageException(t);
        }
    }

    // Fills the version map for the listed packages. Each call logs and swallows its own failure,
    // so one bad archive does not stop the rest. Packages not listed here, such as the ISO, the
    // I/O filter folders and the Java transporter archive, get no version at startup.
    private void readPackageVersions() {
        alerter.l7info("services.transporter.storage.detecting", "packages");

        long start = System.currentTimeMillis();

        createVersionEntry(NAME_WINDOWS64_TRANSPORTER, VERSION_FILE);
        createVersionEntry(NAME_LINUX64_TRANSPORTER_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_AWS_LINUX_TRANSPORTER64_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_AGENT_WINDOWS32_ARCHIVE, VERSION_FILE);
        createVersionEntry(NAME_AGENT_LINUX3264_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_PHYSICAL_WINDOWS_TRANSPORTER64, VERSION_FILE);
        createVersionEntry(NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_JOURNAL_SERVICE_FOLDER, VERSION_FILE);
        createVersionEntry(NAME_PHYSICAL_IBM_AIX_TRANSPORTER_INSTALLER, VERSION_FILE);

        createOvaVersionEntry(NAME_LINUX64_TRANSPORTER_OVA);

        // Logs the elapsed milliseconds together with the whole map.
        alerter.l7info("services.transporter.storage.detected",
                "packages",
                System.currentTimeMillis() - start,
                new SerializationUtils.PrettyPrintingMap(PACKAGE_NAME_TO_VERSION).toString());
    }

    // Both keys exist in the static table, so the PackageInfo lookups do not return null; only the
    // versions may be missing.
    private void setupMinimumTransporterVersion() {
        PackageInfo windowsPackageInfo = PACKAGE_ID_TO_NAME.get(createKey(TRANSPORTER, PHYSICAL_WINDOWS, ARCHIVE_7Z, x86_64));
        PackageInfo linuxPackageInfo = PACKAGE_ID_TO_NAME.get(createKey(TRANSPORTER, LINUX, INSTALLER, x86_64));

        String windowsTransporterVersion = PACKAGE_NAME_TO_VERSION.get(windowsPackageInfo.getFileName());
        String linuxTransporterVersion = PACKAGE_NAME_TO_VERSION.get(linuxPackageInfo.getFileName());
        String productVersion = VersionService.getProductVersion().getVersion();

        // With neither package version known, the product version serves as both bounds.
        if (windowsTransporterVersion == null && linuxTransporterVersion == null) {
            TransporterVersionService.setTransporterMinMaxVersion(productVersion, productVersion);
            alerter.l7info("services.transporter.storage.min.max.version1", productVersion);
        } else {
            // A missing version is replaced by the other one, so neither package slot is null.
            // Example: Windows 3.0, Linux missing, product 3.1 gives {3.0, 3.0, 3.1}.
            String[] versionArray = {
                    windowsTransporterVersion == null ? linuxTransporterVersion : windowsTransporterVersion,
                    linuxTransporterVersion == null ? windowsTransporterVersion : linuxTransporterVersion,
                    productVersion
            };
            // Sorted with VersionComparator, with 4 passed through. The first and last elements
            // become the two bounds, so under an ascending order {3.2, 2.5, 3.1} yields 2.5 and
            // 3.2.
            Arrays.sort(versionArray, (o1, o2) -> VersionComparator.compare(o1, o2, 4));

            TransporterVersionService.setTransporterMinMaxVersion(versionArray[0], versionArray[2]);
            alerter.l7info("services.transporter.storage.min.max.version2",
                    windowsTransporterVersion,
                    productVersion,
                    Arrays.toString(versionArray));
        }
    }

    // Lazy: the first call, and any call while the version is still unknown, tries to read it,
    // which may download the archive first.
    public String getJavaTransporterPackageVersion() {
        String version = PACKAGE_NAME_TO_VERSION.get(NAME_WINDOWS64_TRANSPORTER_JAVA);
        if (version == null) {
            createJavaTransporterVersionEntry(NAME_WINDOWS64_TRANSPORTER_JAVA);
            version = PACKAGE_NAME_TO_VERSION.get(NAME_WINDOWS64_TRANSPORTER_JAVA);
        }
        return version;
    }

    // Returns an existing package file or throws. A folder name resolves to its newest file; when
    // download is requested, the file is first fetched through the emulated store or an
    // integration.
    private File collectPackageFile(
            GetPackageRequest request,
            PackageInfo packageInfo) throws PackageStorageException {

        File packageFile = new File("packages", packageInfo.getFileName());

        if (packageFile.exists() && packageFile.isDirectory()) {
            packageFile = getNewestInFolder(packageFile);
        }

        // An empty folder gives null here, so no download is attempted and the final check reports
        // the package as not present.
        if (packageFile != null && request.isDownload()) {
            // Outside production mode the Linux transporter OVA is produced by
            // EmulatedPackageStorage instead of being downloaded, and its version is read again
            // afterwards.
            if (!VersionService.isProductionMode() &&
                request.getPackageType() == TRANSPORTER &&
                request.getPackageOs() == LINUX &&
                request.getPackageForm() == OVA) {

                try {
                    EmulatedPackageStorage.materialize(packageFile);
                } catch (IOException e) {
                    throw new PackageStorageException(Lang.toKey("services.transporter.storage.not.present", packageFile.getName()), e);
                }

                createOvaVersionEntry(NAME_LINUX64_TRANSPORTER_OVA);
            } else if (request.getPackageType() == TRANSPORTER ||
                       request.getPackageType() == AGENT ||
                       request.getPackageType() == TRANSPORTER_JAVA ||
                       request.getPackageType() == BARE_METAL_RECOVERY_IMAGE ||
                       request.getPackageType() == ACTIVE_TRANSPORTER && (request.getPackageOs() == WINDOWS || request.getPackageOs() == LINUX)) {

                // Reached for TRANSPORTER, AGENT, TRANSPORTER_JAVA and BARE_METAL_RECOVERY_IMAGE
                // on any OS, and for ACTIVE_TRANSPORTER only on Windows or Linux, because && binds
                // tighter than || in the condition above.
                final DownloadTransporterPackageIntegration integration = integrationLocatorService.getIntegrations(
                        DownloadTransporterPackageIntegration.class).get(KEY.valueOf(createKey(
                        request.getPackageType(),
                        request.getPackageOs(),
                        request.getPackageForm(),
                        request.getPackageArchitecture())));

                // The false flag marks the main package; dependency downloads pass true.
                integration.run(packageFile, request.getPackageOs(), false, request.getProgressListener());

                // An OVA download replaces the file the stored OVA version came from, so that
                // version is read again; only the Linux transporter OVA name is refreshed.
                if (request.getPackageForm() == OVA) {
                    createOvaVersionEntry(NAME_LINUX64_TRANSPORTER_OVA);
                }
            } else {
                // Other types, such as the I/O filters or the journal service, cannot be
                // downloaded through this path.
                throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.impossible"));
            }
        }

        // The message uses the configured name, not the name of the newest file resolved from a
        // folder.
        if (packageFile == null || !packageFile.exists()) {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.not.present",
                    new File("packages", packageInfo.getFileName()).getName()));
        }

        return packageFile;
    }

    // Returns one Dependency per DependencyInfo in table order, each carrying its file, success
    // codes and optional flag. Missing files are downloaded when the package's integration
    // supports them.
    private List<GetPackageResponse.Dependency> collectPackageDependencies(
            GetPackageRequest request,
            PackageInfo packageInfo) throws PackageStorageException {

        List<GetPackageResponse.Dependency> dependencies;
        // Packages without dependencies skip the integration lookup and get an immutable empty
        // list.
        if (packageInfo.getDependencies().isEmpty()) {
            dependencies = Collections.emptyList();
        } else {
            dependencies = new ArrayList<>();

            // A failed lookup is swallowed and leaves null, so a missing dependency then fails
            // with the not-supported message rather than the lookup error.
            DownloadTransporterPackageIntegration integration = null;
            try {
                integration = integrationLocatorService.getIntegrations(
                        DownloadTransporterPackageIntegration.class).get(KEY.valueOf(createKey(
                        request.getPackageType(),
                        request.getPackageOs(),
                        request.getPackageForm(),
                        request.getPackageArchitecture())));
            } catch (Exception ignore) {
            }

            for (DependencyInfo dependencyInfo : packageInfo.getDependencies()) {
                // Dependencies are plain files directly under packages; no folder resolution is
                // done.
                File dependencyFile = new File("packages", dependencyInfo.getFileName());
                if (!dependencyFile.exists()) {
                    alerter.warn(Lang.get("services.transporter.storage.dependency.not.present", dependencyFile.getName()));

                    if (integration != null && integration.isDependencyDownloadSupported(dependencyFile.getName())) {
                        // After this download the file is added without a second existence check.
                        integration.run(dependencyFile, request.getPackageOs(), true, request.getProgressListener());
                    } else {
                        throw new PackageStorageException(Lang.toKey("services.transporter.storage.dependency.not.supported.download", dependencyFile.getName()));
                    }
                }
                GetPackageResponse.Dependency dependency = new GetPackageResponse.Dependency(
                        dependencyFile,
                        dependencyInfo.getSuccessOn(),
                        dependencyInfo.isOptional());
                dependencies.add(dependency);
            }
        }
        return dependencies;
    }

    // Reads versionFile from the package, treating it as 7z when detected and otherwise as tar.gz,
    // taking the newest file for a folder, and stores the result under the configured name.
    private void createVersionEntry(String fileName, String versionFile) {
        try {
            alerter.l7info("services.transporter.storage.detecting2", "packages/" + fileName);
            File targetFile = new File("packages", fileName);
            String version = null;
            if (targetFile.exists() && targetFile.isDirectory()) {
                targetFile = getNewestInFolder(targetFile);
            }
            if (targetFile != null && targetFile.exists()) {
                version = SevenZipUtils.is7Zip(targetFile) ?
                        SevenZipUtils.extractEntryContentAsString(targetFile, versionFile) :
                        ArchiveUtils.extractTarGzEntryContentAsString(targetFile, versionFile, true);
            }
            // Null or empty removes the entry, so a stale version does not survive a changed file;
            // ConcurrentHashMap also rejects null values, so put cannot store them.
            if (version != null && !version.isEmpty()) {
                PACKAGE_NAME_TO_VERSION.put(fileName, version);
            } else {
                PACKAGE_NAME_TO_VERSION.remove(fileName);
            }
        } catch (Throwable t) {
            // On an exception the map entry is left as it was before the call.
            alerter.error(t);
        }
    }

    // Same store-or-remove rule, but the version comes from the OVF inside the OVA, and folder
    // names are not resolved.
    private void createOvaVersionEntry(String fileName) {
        try {
            alerter.l7info("services.transporter.storage.detecting3", "packages/" + fileName);
            File targetFile = new File("packages", fileName);
            String version = targetFile.exists() ? OvaFileUtils.readOvfVersion(targetFile) : null;
            if (version != null && !version.isEmpty()) {
                PACKAGE_NAME_TO_VERSION.put(fileName, version);
            } else {
                PACKAGE_NAME_TO_VERSION.remove(fileName);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Downloads the Java transporter archive when it is absent, then reads Implementation-Version
    // from the manifest of the jar inside it.
    private void createJavaTransporterVersionEntry(String fileName) {
        try {
            alerter.l7info("services.transporter.storage.java.version.entry.start", fileName);
            File targetFile = new File("packages", fileName);
            String version = null;
            if (!targetFile.exists()) {
                alerter.l7info("services.transporter.storage.java.file.not.exists", fileName);

                DownloadTransporterPackageIntegration integration = integrationLocatorService.getIntegrations(
                        DownloadTransporterPackageIntegration.class).get(KEY.valueOf(createKey(
                        TRANSPORTER_JAVA,
                        WINDOWS,
                        ARCHIVE_7Z,
                        x86_64)));
                if (integration != null) {
                    // Uses a fresh listener from ProgressListener.create, since this call has no
                    // request to take one from.
                    integration.run(targetFile, WINDOWS, false, ProgressListener.create(0, 100, null));
                }
            }

            // Checked again because the integration may be missing or the download may not have
            // produced the file.
            if (targetFile.exists()) {
                // A null result leaves the version null, so the map entry is removed below.
                byte[] jarData = SevenZipUtils.extractEntry(targetFile, "java/" + JAVA_TRANSPORTER_JAR_FILE);
                if (jarData != null) {
                    Map<String, String> manifestAttrs = parseManifestFromJarBytes(jarData);
                    if (manifestAttrs != null) {
                        version = manifestAttrs.get("Implementation-Version");
                    }
                }
            }

            if (version != null && !version.isEmpty()) {
                alerter.l7info("services.transporter.storage.java.version.adding", fileName, version);
                PACKAGE_NAME_TO_VERSION.put(fileName, version);
            } else {
                PACKAGE_NAME_TO_VERSION.remove(fileName);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Reads the manifest that JarInputStream finds in the jar bytes; returns null when there is
    // none, and lets IOException reach the caller's catch.
    private static Map<String, String> parseManifestFromJarBytes(byte[] jarData) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(jarData);
             JarInputStream jarStream = new JarInputStream(bais)) {

            Manifest manifest = jarStream.getManifest();
            if (manifest != null) {
                return extractAttributesFromManifest(manifest);
            }
        }

        return null;
    }

    // Copies only the main section; keys are Attributes.Name values whose toString gives the
    // header name, such as Implementation-Version.
    private static Map<String, String> extractAttributesFromManifest(Manifest manifest) {
        Map<String, String> attrs = new HashMap<>();
        Attributes mainAttrs = manifest.getMainAttributes();

        for (Map.Entry<Object, Object> entry : mainAttrs.entrySet()) {
            attrs.put(entry.getKey().toString(), entry.getValue().toString());
        }

        return attrs;
    }

    // Joins the four values with underscores; with plain enum names, TRANSPORTER, LINUX,
    // INSTALLER, x86_64 gives TRANSPORTER_LINUX_INSTALLER_x86_64. Table keys and integration KEY
    // lookups both depend on this exact format.
    private static String createKey(
            PACKAGE_TYPE packageType,
            PACKAGE_OS packageOs,
            PACKAGE_FORM packageForm,
            PACKAGE_ARCHITECTURE packageArchitecture) {
        return packageType + "_" + packageOs + "_" + packageForm + "_" + packageArchitecture;
    }

    // Returns the most recently modified entry of the folder, or null with an error logged when
    // the folder lists nothing or cannot be listed.
    @Nullable
    private File getNewestInFolder(File folder) {
        File[] listFiles = folder.listFiles();
        if (listFiles == null || listFiles.length < 1) {
            alerter.l7error("services.transporter.storage.no.newest.file", folder);
            return null;
        }
        // Ascending sort by modification time puts the newest last. The sort is stable, so on
        // equal times the entry later in listFiles order wins, and File does not define that
        // order.
        Arrays.sort(listFiles, Comparator.comparingLong(File::lastModified));
        return listFiles[listFiles.length - 1];
    }

    // Returns the path without checking that the file exists.
    public File getBootableMediaIsoFile() {
        return new File("packages", NAME_BMR_BOOTABLE_MEDIA_ISO);
    }

    // Returns the path without checking that the file exists; this name has no table entry and no
    // version.
    public File getBootableMediaPatchFile() {
        return new File("packages", NAME_BMR_BOOTABLE_MEDIA_PATCH_FILE);
    }

}
