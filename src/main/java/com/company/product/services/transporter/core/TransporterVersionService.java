package com.company.product.services.transporter.core;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Сервис проверки версий AH
 */
@Service
public class TransporterVersionService {

    // @formatter:off
    /**
     * Количество сравниваемых частей версии (без номера сборки)
     */
    private static final int COMPARED_VERSION_COUNT = 3;
    /**
     * Настройка, разрешающая "старые" (с версией ниже {@link #transporterMinimumVersion}) транспортеры
     */
    private static final String ALLOW_OLD_TRANSPORTERS = "system.transporter.allow.old";

    /**
     * Настройка, разрешающая "новые" (с версией выше {@link #transporterMaximumVersion}) транспортеры
     */
    private static final String ALLOW_NEW_TRANSPORTERS = "system.transporter.allow.new";

    private static final String BACKUP_ENCRYPTION_RELEASE_VERSION = "11.0.0";
    // @formatter:on


    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * This is static so the static checks can use it. It is set through the instance setter below.
     */
    private static Alerter alerter;

    private static PackageStorageService packageStorageService;

    /**
     * Разрешать ли работу со "старыми" (с версией ниже {@link #transporterMinimumVersion}) транспортерами
     */
    private volatile static boolean allowOldTransporters = false;

    /**
     * Разрешать ли работу с "новыми" (с версией выше {@link #transporterMaximumVersion}) транспортерами
     */
    private volatile static boolean allowNewTransporters = false;

    // Предполагается, что значение transporterMinimumVersion будет задаваться внешним образом
    /**
     * Минимальная поддерживаемая версия AH
     */
    private volatile static String transporterMinimumVersion;

    private volatile static String javaTransporterMinimumVersion;

    /**
     * Максимальная поддерживаемая версия AH
     */
    private volatile static String transporterMaximumVersion;

    /**
     * Setter injection completes before this runs, so the static alerter is already set. Settings
     * are read as master system because the flags are shared by all tenants.
     */
    @PostConstruct
    public void init() {
        alerter.addListenersForInstance(this);
        RunAsClosure r = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                TransporterVersionService.this.initializeSettings();
                return null;
            }
        };
        r.runAsMasterSystemNoException();
    }

    @Autowired
    public void setPackageStorageService(PackageStorageService packageStorageService) {
        TransporterVersionService.packageStorageService = packageStorageService;
    }

    @Autowired
    public void setAlerter(@Qualifier("AlerterTransporter") Alerter alerter) {
        TransporterVersionService.alerter = alerter;
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // The flags are static and shared by all tenants, so only master-tenant changes may update
        // them.
        if (!MultitenancyInfoService.isMasterTenant()) {
            // Do nothing for non-master tenants
            return;
        }
        if (ALLOW_OLD_TRANSPORTERS.equals(event.getName())) {
            allowOldTransporters = Boolean.parseBoolean(event.getNewValue());
        } else if (ALLOW_NEW_TRANSPORTERS.equals(event.getName())) {
            allowNewTransporters = Boolean.parseBoolean(event.getNewValue());
        }
    }

    private void initializeSettings() {
        try {
            // The code relies on values coming back in argument order: index 0 is the
            // old-transporter flag, index 1 the new one. A missing value parses to false, keeping
            // both checks strict.
            List<String> values = this.settingsService.getValues(ALLOW_OLD_TRANSPORTERS, ALLOW_NEW_TRANSPORTERS);
            allowOldTransporters = Boolean.parseBoolean(values.get(0));
            allowNewTransporters = Boolean.parseBoolean(values.get(1));
            alerter.l7info("services.transporter.version.allow.old.new", allowOldTransporters, allowNewTransporters, ALLOW_OLD_TRANSPORTERS, ALLOW_NEW_TRANSPORTERS);
        } catch (Exception ex) {
            // On failure the flags keep their previous values, which are false at startup.
            alerter.error(ex);
        }
    }


    /**
     * Проверяет, устарел ли AH.
     *
     * @param transporterHost the transporter host to check for outdatedness
     * @param checkBuildNumberToo set this flag to perform a more detailed version comparison (e.g., including the build number)
     * @return true if the AH is outdated, false otherwise
     */
    public static boolean isOutdated(TransporterHost transporterHost, boolean checkBuildNumberToo) {
        // The override skips every check below, including the Java transporter one.
        if (allowOldTransporters) {
            return false;
        }

        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
        // Hosts with no runtime info are not reported as outdated, whereas isOlderThanCurrentBuild
        // treats an unknown version as older.
        if (runtimeInfo == null) {
            return false;
        }

        if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(transporterHost.getType())) {
            // IO Filter Daemon versions carry a suffix after '-'. Only the base is compared, on 4
            // parts, against the installer version.
            String version = Optional.ofNullable(runtimeInfo.getVersion())
                    .map(s -> s.split("-"))
                    .filter(a -> a.length > 0)
                    .map(a -> a[0])
                    .orElse(null);

            return version != null && VersionComparator.compare(version, RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.getFirst(), 4) < 0;
        } else {
            String version = runtimeInfo.getVersion();

            boolean canUpgrade = transporterHost.canBeUpgraded();
            String minVersion = getTransporterMinimumVersionStatic();
            boolean accountBuildNumber = canUpgrade && checkBuildNumberToo && !transporterHost.isAixTransporter();
            int versionType = accountBuildNumber ? 4 : COMPARED_VERSION_COUNT;

            l7info("services.transporter.version.outdated.main.check.start", transporterHost.getHost(), version, minVersion, canUpgrade, checkBuildNumberToo, versionType);
            boolean isTransporterOutdated = version != null && VersionComparator.compare(version, minVersion, versionType) < 0;
            l7info("services.transporter.version.outdated.main.check.result", transporterHost.getHost(), isTransporterOutdated);
            if (isTransporterOutdated) {
                return true;
            }

            // Proxmox-deployed hosts skip the Java transporter check.
            if (transporterHost.getProxmoxDeploymentInfo() != null) {
                return false;
            }

            version = runtimeInfo.getJavaTransporterVersion();
            if (version == null) {
                return false;
            }

            minVersion = getJavaTransporterMinimumVersionStatic();
            l7info("services.transporter.version.outdated.java.check.start", version, minVersion);
            // With no Java minimum known, the Java check never reports outdated.
            isTransporterOutdated = minVersion != null && VersionComparator.compare(version, minVersion, versionType) < 0;
            l7info("services.transporter.version.outdated.java.check.result", isTransporterOutdated);
            return isTransporterOutdated;
        }
    }


    public static boolean isOutdated(String version, boolean checkBuildNumberToo) {
        if (allowOldTransporters) {
            return false;
        }
        return version != null && VersionComparator.compare(version, getTransporterMinimumVersionStatic(),
                        checkBuildNumberToo ? 4 : COMPARED_VERSION_COUNT) < 0;
    }


    /**
     * Checks if transporter host is older than current product build version
     *
     * @param transporterHost host that will do operation
     * @return true if older than current product build version
     */
    public static boolean isOlderThanCurrentBuild(TransporterHost transporterHost) {
        return isOlderThanCurrentBuild(transporterHost, null);
    }


    /**
     * Checks if transporter host is older than current product build version
     *
     * @param transporterHost host that will do operation
     * @param packageVersion version to compare with, or null to use the minimum transporter version
     * @return true if older than current product build version
     */
    public static boolean isOlderThanCurrentBuild(TransporterHost transporterHost, String packageVersion) {
        RuntimeInfo info = transporterHost.getRuntimeInfo();
        String version = info == null ? null : info.getVersion();

        // Unlike isOutdated, an unknown version counts as older, and the allow-old setting is not
        // consulted.
        if (version == null) {
            // версия хоста неизвестна
            return true;
        }

        if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(transporterHost.getType())) {
            // IO Filter Daemon: compare only the base version before '-'
            return VersionComparator.compare(version.split("-")[0], RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.getFirst(), 4) < 0;
        }

        boolean accountBuildNumber = !transporterHost.isAixTransporter();
        // From here version holds the threshold, not the host version; the host version is re-read
        // below.
        version = packageVersion == null ? getTransporterMinimumVersionStatic() : packageVersion;

        // The host is older if its main version is below the threshold. For non-Proxmox hosts with
        // a known Java version and Java minimum, it is also older if the Java transporter is below
        // that minimum. AIX compares 3 parts, others 4.
        return VersionComparator.compare(transporterHost.getRuntimeInfo().getVersion(), version,
                accountBuildNumber ? 4 : COMPARED_VERSION_COUNT) < 0
                || (transporterHost.getProxmoxDeploymentInfo() == null && info != null
                && info.getJavaTransporterVersion() != null && getJavaTransporterMinimumVersionStatic() != null
                && VersionComparator.compare(info.getJavaTransporterVersion(), getJavaTransporterMinimumVersionStatic(),
                        accountBuildNumber ? 4 : COMPARED_VERSION_COUNT) < 0);
    }

    public static boolean isOutdatedBackupEncryptionFeature(TransporterHost transporterHost) {
        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
        if (runtimeInfo == null) {
            return false;
        }

        String version = runtimeInfo.getVersion();
        // Unknown runtime info or version yields false, so only hosts known to be below 11.0.0 are
        // flagged.
        return version != null && VersionComparator.compare(version, BACKUP_ENCRYPTION_RELEASE_VERSION, COMPARED_VERSION_COUNT) < 0;
    }

    /**
     * Определяет, является ли AH "слишком новым" (его мажорная/минорная версия выше, чем {@link #transporterMaximumVersion})
     *
     * @param transporterHost the transporter host to check
     * @return true if the AH is too new, false otherwise
     */
    public static boolean isTooNew(TransporterHost transporterHost) {
        if (allowNewTransporters) {
            return false;
        }

        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
        if (runtimeInfo == null) {
            return false;
        }

        if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(transporterHost.getType())) {
            String version = null;
            if (runtimeInfo.getVersion() != null) {
                String[] versionSplit = runtimeInfo.getVersion().split("-");
                version = versionSplit.length > 0 ? versionSplit[0] : null;
            }

            return version != null && VersionComparator.compare(version, RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.getFirst(), 4) > 0;
        } else {
            String version = runtimeInfo.getVersion();
            // Only 3 parts are compared, so a newer build of the maximum version is never too new.
            return version != null && VersionComparator.compare(version, transporterMaximumVersion, COMPARED_VERSION_COUNT) > 0;
        }
    }


    public static boolean isTooNew(String version) {
        if (allowNewTransporters) {
            return false;
        }
        return version != null
                && VersionComparator.compare(version, transporterMaximumVersion, COMPARED_VERSION_COUNT) > 0;
    }


    /**
     * Устанавливает минимальную и максимальную поддерживаемые версии
     *
     * @param transporterMinimumVersion минимальная поддерживаемая версия
     * @param transporterMaximumVersion максимальная поддерживаемая версия
     */
    public static void setTransporterMinMaxVersion(String transporterMinimumVersion, String transporterMaximumVersion) {
        // Passing a null minimum makes the next read fall back to the product version.
        TransporterVersionService.transporterMinimumVersion = transporterMinimumVersion;
        TransporterVersionService.transporterMaximumVersion = transporterMaximumVersion;
    }


    /**
     * Возвращает минимальную версию AH.
     *
     * @return Возвращает минимальную версию AH
     */
    public String getTransporterMinimumVersion() {
        return getTransporterMinimumVersionStatic();
    }


    /**
     * @return - минимальную версию транспортера
     */
    private static String getTransporterMinimumVersionStatic() {
        // This lazily defaults to the product's own version, so without an explicit minimum any
        // host below the server version counts as outdated.
        if (transporterMinimumVersion == null) {
            transporterMinimumVersion = VersionService.getProductVersion().getVersion();
        }
        return transporterMinimumVersion;
    }


    /**
     * Возвращает максимальную версию AH.
     *
     * @return Возвращает максимальную версию AH
     */
    public String getTransporterMaximumVersion() {
        return transporterMaximumVersion;
    }


    /**
     * Устанавливает минимальную версию Java AH
     *
     * @param version минимальная поддерживаемая версия
     */
    public static void setJavaTransporterMinimumVersion(String version) {
        TransporterVersionService.javaTransporterMinimumVersion = version;
    }

    private static String getJavaTransporterMinimumVersionStatic() {
        // This stays null until package storage is injected and reports a version. A null result
        // is retried on the next call.
        if (javaTransporterMinimumVersion == null && packageStorageService != null) {
            javaTransporterMinimumVersion = packageStorageService.getJavaTransporterPackageVersion();
        }
        return javaTransporterMinimumVersion;
    }

    private static void l7info(String msg, Object... args) {
        // Static checks may run before injection, so logging is skipped while the alerter is null.
        Alerter alerterRef = alerter;
        if (alerterRef != null) {
            alerterRef.l7info(msg, args);
        }
    }

    public static boolean supportsUpgradeViaApi(TransporterHost th) {
        RuntimeInfo ri = th.getRuntimeInfo();
        // Only major and minor are compared: 10.8.5 passes, 10.7.9 does not. An empty password or
        // a FreeBSD host rules it out.
        return ri != null
                && (VersionComparator.compare(ri.getVersion(), "10.8", 2) >= 0) // First appeared in 10.8
                && ri.isExecuteCommandSupport()
                && !StringUtils.isEmpty(ri.getPassword())
                && !ri.isFreeBsd();
    }
}
