package com.company.product.services.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.transporter.storage.PackageStorageConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Finds the beans that implement an integration type and the key that each one serves. The
 * integration classes declare no key, so it follows from the class:
 * <ol>
 * <li>a class listed in {@link #INJECTED_DIRECTLY} serves no key;</li>
 * <li>a class listed in {@link #EXPLICIT_KEYS} or {@link #EXPLICIT_KEY_LISTS} serves the keys given there;</li>
 * <li>a class in a package {@code com.company.product.hypervisors.<hv>} serves the
 * {@link CommonConstants.HvType} of that name (of a class and a subclass of it there, the class);</li>
 * <li>a class that a {@link NameRule} covers serves the constant of the rule's key type that the
 * middle of its name spells ("ActivityJobRunFacadeIntegration": {@code Activity.TYPE.JOB_RUN});</li>
 * <li>a class whose name starts with "Default" serves every key that no other bean serves;</li>
 * <li>any other class serves no key and is reached only through
 * {@link IntegrationHolder#getIntegrations()}.</li>
 * </ol>
 */
@Service
public class IntegrationLocatorService {

    private static final String HYPERVISORS_PACKAGE = "com.company.product.hypervisors.";

    private static final String DEFAULT_PREFIX = "Default";

    /**
     * Keys of the integrations outside the hypervisor packages, by simple class name.
     */
    private static final Map<String, Enum<?>> EXPLICIT_KEYS = Map.ofEntries(
            Map.entry("H2ServiceIntegration", CommonConstants.DATABASE_TYPE.INTERNAL),
            Map.entry("PostgresqlServiceIntegration", CommonConstants.DATABASE_TYPE.POSTGRESQL),
            Map.entry("H2EventDataMiningDao", CommonConstants.DATABASE_TYPE.INTERNAL),
            Map.entry("PostgreSqlEventDataMiningDao", CommonConstants.DATABASE_TYPE.POSTGRESQL),
            Map.entry("InventoryMiningDao", CommonConstants.DATABASE_TYPE.INTERNAL),
            Map.entry("PostgreSqlInventoryMiningDao", CommonConstants.DATABASE_TYPE.POSTGRESQL),
            Map.entry("RansomwareMonitoringReportServiceIntegration", CommonConstants.MONITORING_TYPE.RANSOMWARE),
            Map.entry("GlobalSearchRepositoryMiningIntegration", GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY),
            Map.entry("DefaultWindowsAntivirusScanIntegration", CommonConstants.ANTIVIRUS_TYPE.WINDOWS_DEFENDER),
            Map.entry("TapeDriveFacadeIntegration", TapeConstants.DEVICE_TYPE.TAPE_STANDALONE_DRIVE),
            Map.entry("DownloadTransporterDiskPackageIntegration", PackageStorageConstants.KEY.TRANSPORTER_LINUX_DISK_x86_64),
            Map.entry("NoHypervisorEventRenderingIntegration", CommonConstants.HvType.NONE),
            Map.entry("BackupObjectSavepointProcessingIntegration", CommonConstants.HvType.NONE),
            Map.entry("NoHypervisorJobManagementIntegration", CommonConstants.HvType.NONE));

    /**
     * Variants in a hypervisor package that their users inject directly, beside the integration that serves the hypervisor.
     */
    private static final Set<String> INJECTED_DIRECTLY = Set.of("BmrPluginEventIntegration");

    /**
     * Keys of the integrations that serve more than one key, by simple class name.
     */
    private static final Map<String, List<Enum<?>>> EXPLICIT_KEY_LISTS = Map.of(
            "DownloadActiveDirectConnectPackageIntegration", List.of(
                    PackageStorageConstants.KEY.ACTIVE_TRANSPORTER_WINDOWS_INSTALLER_x86_64,
                    PackageStorageConstants.KEY.ACTIVE_TRANSPORTER_LINUX_INSTALLER_x86_64),
            "HypervisorStorageReportingIntegration", List.of(
                    CommonConstants.HvType.VMWARE, CommonConstants.HvType.HYPERV, CommonConstants.HvType.PROXMOX));

    /**
     * Classes in the package whose names run prefix + key + suffix serve the constant of the key
     * type whose name, without underscores, is the key in upper case.
     */
    record NameRule(String packagePrefix, String classPrefix, String classSuffix, Class<? extends Enum<?>> keyType) {
    }

    private static final List<NameRule> NAME_RULES = List.of(
            new NameRule("com.company.product.services.activity.", "Activity", "FacadeIntegration", Activity.TYPE.class),
            new NameRule("com.company.product.services.activity.", "Activity", "ServiceIntegration", Activity.TYPE.class),
            new NameRule("com.company.product.services.tape.", "", "JobServiceIntegration", TapeConstants.DEVICE_TYPE.class),
            new NameRule("com.company.product.services.tape.", "", "FacadeIntegration", TapeConstants.DEVICE_TYPE.class),
            new NameRule("com.company.product.services.multitenancy.socket.receive.", "", "Handler",
                    ReceiveRequestFromRemoteTenantIntegration.TYPE.class),
            new NameRule("com.company.product.services.ransomware.scanserver.", "", "ScanIntegration",
                    CommonConstants.ANTIVIRUS_TYPE.class),
            new NameRule("com.company.product.services.flr.", "", "AppRecoveryIntegration", FlrConstants.APP_TYPE.class));

    private final Map<Class<?>, IntegrationHolder<?>> holders = new ConcurrentHashMap<>();

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Beans asked for while the context starts may miss integrations that are not created yet, so
     * the holders are built anew once it has started.
     */
    @EventListener(ContextRefreshedEvent.class)
    void onContextRefreshed() {
        holders.clear();
    }

    /**
     * The holder of all beans that implement the type; built once per type.
     */
    @SuppressWarnings("unchecked")
    public <T> IntegrationHolder<T> getIntegrations(Class<T> type) {
        return (IntegrationHolder<T>) holders.computeIfAbsent(type, this::collect);
    }

    /**
     * The integration of the type that serves the key, or null when none does.
     */
    public <T> T get(Class<T> type, Enum<?> key) {
        return getIntegrations(type).get(key);
    }

    private <T> IntegrationHolder<T> collect(Class<T> type) {
        Map<Enum, T> byKey = new LinkedHashMap<>();
        List<T> all = new ArrayList<>();
        T defaultIntegration = null;
        for (T bean : applicationContext.getBeansOfType(type).values()) {
            all.add(bean);
            Class<?> beanClass = AopUtils.getTargetClass(bean);
            List<Enum<?>> keys = EXPLICIT_KEY_LISTS.getOrDefault(beanClass.getSimpleName(), new ArrayList<>());
            if (keys.isEmpty() && keyOf(beanClass) != null) {
                keys.add(keyOf(beanClass));
            }
            for (Enum<?> key : keys) {
                T previous = byKey.putIfAbsent(key, bean);
                if (previous != null) {
                    Class<?> previousClass = AopUtils.getTargetClass(previous);
                    // Of a bean and a subclass of it, the general one serves the key; the
                    // subclass is a variant that its users inject directly.
                    if (beanClass.isAssignableFrom(previousClass)) {
                        byKey.put(key, bean);
                    } else if (!previousClass.isAssignableFrom(beanClass)) {
                        throw new IllegalStateException("Both " + previousClass.getName() + " and "
                                + beanClass.getName() + " serve " + key + " for " + type.getName());
                    }
                }
            }
            if (keys.isEmpty() && beanClass.getSimpleName().startsWith(DEFAULT_PREFIX)) {
                defaultIntegration = bean;
            }
        }
        return new IntegrationHolder<>(byKey, all, defaultIntegration);
    }

    /**
     * The key that the class serves, or null when no rule gives one.
     */
    static Enum<?> keyOf(Class<?> beanClass) {
        if (INJECTED_DIRECTLY.contains(beanClass.getSimpleName())) {
            return null;
        }
        Enum<?> key = EXPLICIT_KEYS.get(beanClass.getSimpleName());
        if (key != null) {
            return key;
        }
        String name = beanClass.getName();
        if (name.startsWith(HYPERVISORS_PACKAGE)) {
            String hv = name.substring(HYPERVISORS_PACKAGE.length(), name.indexOf('.', HYPERVISORS_PACKAGE.length()));
            for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
                if (hvType.name().equalsIgnoreCase(hv)) {
                    return hvType;
                }
            }
        }
        String simpleName = beanClass.getSimpleName();
        for (NameRule rule : NAME_RULES) {
            if (name.startsWith(rule.packagePrefix()) && simpleName.startsWith(rule.classPrefix())
                    && simpleName.endsWith(rule.classSuffix())
                    && simpleName.length() > rule.classPrefix().length() + rule.classSuffix().length()) {
                String keyName = simpleName.substring(rule.classPrefix().length(), simpleName.length() - rule.classSuffix().length());
                for (Enum<?> constant : rule.keyType().getEnumConstants()) {
                    if (constant.name().replace("_", "").equalsIgnoreCase(keyName)) {
                        return constant;
                    }
                }
            }
        }
        return null;
    }
}
