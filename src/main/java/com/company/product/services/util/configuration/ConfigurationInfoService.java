/*
 * Builds a product configuration snapshot and caches it in a TenantLocal holder for 10,000 ms. The
 * snapshot covers transporter capabilities, per-hypervisor discovery, backup, replica and job
 * counts, repository kinds and tape presence. getProductConfiguration checks the cache, then
 * checks again under a lock held in a second TenantLocal before calling
 * collectProductConfiguration. That method gathers data from the transporter, integration, job,
 * backup and tape services. Small accessors read single settings or the system user's creation
 * time; they log failures to the alerter and return null instead of throwing.
 */
package com.company.product.services.util.configuration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.call.DiscoveryItemInfoResponse;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.configuration.call.RepositoryInfoResponse;
import com.company.product.services.util.configuration.call.TransporterInfoResponse;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationInfoService {

    @Autowired
    private BackupService backupService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private JobService jobService;
    @Autowired
    private UserService userService;
    @Autowired
    private TapeService tapeService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Time-to-live of the cached product configuration before it is collected again.
     */
    private static final long PRODUCT_CONFIGURATION_CACHE_TTL = 10_000;
    /**
     * The cached entry is null until the first collection, and it is replaced only after a
     * collection succeeds.
     */
    private final TenantLocal<CachedProductConfiguration> productConfigurationCache = new TenantLocal<>();
    /**
     * initialValue supplies a new Object as the monitor, so the synchronized block always has
     * something to lock without any setup step.
     */
    private final TenantLocal<Object> productConfigurationCollectLock = new TenantLocal<Object>() {
        @Override
        protected Object initialValue() {
            return new Object();
        }
    };

    public ProductConfigurationResponse getProductConfiguration() {
        // This fast path takes no lock; a fresh hit returns the cached response object itself.
        CachedProductConfiguration cached = productConfigurationCache.get();
        if (cached != null && cached.isFresh()) {
            return cached.getResponse();
        }

        // Prevent re-discovery when got request at similar times.
        synchronized (productConfigurationCollectLock.get()) {
            // The entry is read again inside the lock because another caller may have finished
            // collecting while this one waited. For example, two requests arrive together: the
            // first collects, and the second unblocks and returns the fresh entry instead of
            // collecting again.
            cached = productConfigurationCache.get();
            if (cached != null && cached.isFresh()) {
                return cached.getResponse();
            }

            // Collection runs while the lock is held; if it throws, the cache is left as it was,
            // so the next call tries again.
            ProductConfigurationResponse response = collectProductConfiguration();
            // The timestamp is taken when the holder is built, after collection has finished, so
            // the freshness window starts at the end of collection.
            productConfigurationCache.set(new CachedProductConfiguration(response));
            return response;
        }
    }

    private ProductConfigurationResponse collectProductConfiguration() {
        try {
            Collection<TransporterInfoResponse> transporterInfos = collectTransporterInfos();

            // One valid transporter is enough, so the scan stops at the first one.
            boolean hasAnyValidTransporter = false;
            for (TransporterInfoResponse transporterInfo: transporterInfos) {
                if (transporterInfo.isValid()) {
                    hasAnyValidTransporter = true;
                    break;
                }
            }
            boolean hasAnyHypervisorConfigured = false;
            boolean hasBackups = false;
            boolean hasJobs = false;

            IntegrationHolder<ConfigurationInfoIntegration> integrationHolder = integrationLocatorService.getIntegrations(ConfigurationInfoIntegration.class);
            // The capacity leaves room for the extra NONE entry appended after the loop.
            Collection<DiscoveryItemInfoResponse> discoveryItemInfos = new ArrayList<>(integrationHolder.getIntegrations().size() + 1);

            // Job counts are fetched once for all types, keyed by hypervisor type and then by job
            // type.
            Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> jobCountHolder = jobService.getJobCount();

            for (Enum<?> enumKey: integrationHolder.getIntegrationKeys()) {
                ConfigurationInfoIntegration integration = integrationHolder.get(enumKey);

                // Integration keys must be HvType values; any other enum would throw
                // ClassCastException, which would surface as the RuntimeException below.
                CommonConstants.HvType hvType = (CommonConstants.HvType) enumKey;
                long discoveryItemCount = integration.getDiscoveryItemCount();
                long backupCount = integration.getBackupCount();
                long replicaCount = integration.getReplicaCount();
                long realtimeReplicaCount = integration.getRealtimeReplicaCount();
                Integer clusterCount = integration.getClusterCount();

                Map<Job.TYPE, Integer> jobCount = jobCountHolder.get(hvType);
                // A type with no jobs gets an empty map, so the isEmpty check and the response
                // never see null.
                if (Objects.isNull(jobCount)) jobCount = Collections.emptyMap();

                DiscoveryItemInfoResponse infoResponse = new DiscoveryItemInfoResponse(hvType, discoveryItemCount, backupCount, jobCount, replicaCount, realtimeReplicaCount, clusterCount);
                // The non-AIX count is added only for the physical type, and only when its
                // integration is a PhysicalDiscoveryService.
                if (hvType == CommonConstants.HvType.PHYSICAL && integration instanceof PhysicalDiscoveryService) {
                    infoResponse.setNonAixInventoryCount(((PhysicalDiscoveryService) integration).getNonAixDiscoveryItemCount());
                }
                discoveryItemInfos.add(infoResponse);

                // Each flag becomes true if any single hypervisor type contributes; for example,
                // one type with 2 items and all others with 0 still sets
                // hasAnyHypervisorConfigured.
                if (discoveryItemCount > 0) {
                    hasAnyHypervisorConfigured = true;
                }
                if (backupCount > 0) {
                    hasBackups = true;
                }
                // hasJobs only reflects hypervisor-bound jobs; the NONE jobs appended below never
                // set it.
                if (!jobCount.isEmpty()) {
                    hasJobs = true;
                }
            }
            // add jobs that are not related to any discovery item
            Map<Job.TYPE, Integer> jobCount = jobCountHolder.get(CommonConstants.HvType.NONE);
            // The NONE entry is always appended, with zero counts and an empty job map when no
            // such jobs exist.
            discoveryItemInfos.add(new DiscoveryItemInfoResponse(CommonConstants.HvType.NONE, 0, 0, (jobCount == null ? Collections.emptyMap() : jobCount), 0, 0, 0));

            Collection<RepositoryInfoResponse> repositoryInfos = collectRepositoryInfos();
            boolean hasTapeDevices = (tapeService.countDevices() > 0);

            return new ProductConfigurationResponse(hasAnyHypervisorConfigured,
                    isBackupServiceConfigured(),
                    hasAnyValidTransporter,
                    hasBackups,
                    hasJobs,
                    hasTapeDevices,
                    transporterInfos,
                    discoveryItemInfos,
                    repositoryInfos);
        } catch (Exception ex) {
            // Any checked or unchecked exception is rethrown as RuntimeException, so
            // getProductConfiguration caches nothing for that attempt.
            throw new RuntimeException(ex);
        }
    }

    public boolean isBackupServiceConfigured() {
        return backupService.isConfigured();
    }

    public boolean isTransporterServiceConfigured() {
        return transporterService.isConfigured();
    }

    /**
     * Transporter infos are collected fresh on each call, bypassing the product configuration
     * cache.
     */
    public boolean hasVmwareVspherePre55Transporter() throws TransporterServiceException {
        Collection<TransporterInfoResponse> transporterInfos = collectTransporterInfos();

        for (TransporterInfoResponse transporterInfo: transporterInfos) {
            // Only valid transporters can have this flag set, because updateTransporterInfo sets
            // it only in the valid branch.
            if (transporterInfo.isVmwarevSpherePre55Support()) {
                return true;
            }
        }

        return false;
    }

    private Collection<TransporterInfoResponse> collectTransporterInfos() throws TransporterServiceException {
        // One info is built per host, and its type is copied whether or not the runtime info is
        // valid.
        Collection<TransporterHost> transporterHosts = transporterService.getAllTransporters();
        Collection<TransporterInfoResponse> transporterInfos = new ArrayList<>(transporterHosts.size());
        for (TransporterHost transporterHost: transporterHosts) {
            TransporterInfoResponse transporterInfo = new TransporterInfoResponse()
                    .setType(transporterHost.getType());

            updateTransporterInfo(transporterInfo, transporterHost);

            transporterInfos.add(transporterInfo);
        }

        return transporterInfos;
    }

    private void updateTransporterInfo(TransporterInfoResponse transporterInfo,
                                       TransporterHost transporterHost) {
        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();

        // When the runtime info is not valid, only the type is set on the info.
        if (transporterHostService.isValidRuntimeInfo(runtimeInfo)) {
            // Both allow-capability flags treat null as allowed, so only an explicit false
            // disables them: null gives true, and FALSE gives false.
            transporterInfo
                    .setValid(true)
                    .setVmwarevSphereSupport(runtimeInfo.isVmwarevSphereSupport())
                    .setVmwarevSpherePre55Support(runtimeInfo.isVmwarevSpherePre55Support())
                    .setAwsEc2Support(runtimeInfo.isAwsEc2Support())
                    .setMsHypervSupport(runtimeInfo.isMsHypervSupport())
                    .setNutanixSupport(runtimeInfo.isNutanixSupport())
                    .setRepositoryManagementSupport(runtimeInfo.isRepositoryManagementSupport())
                    .setRepositoryEncryptionSupport(runtimeInfo.isRepositoryEncryptionSupport())
                    .setCifsShareSupport(runtimeInfo.isCifsShareSupport())
                    .setNfsShareSupport(runtimeInfo.isNfsShareSupport())
                    .setAwsS3Support(runtimeInfo.isAwsS3Support())
                    .setHpeStoreOnceCatalystSupport(runtimeInfo.isHpeStoreOnceCatalystSupport())
                    .setFlashVmBootSupport(runtimeInfo.isFlashVmBootSupport())
                    .setLinuxGuestsRecoverySupport(runtimeInfo.isLinuxGuestsRecoverySupport())
                    .setAixGuestsRecoverySupport(runtimeInfo.isAixGuestsRecoverySupport())
                    .setWindowsGuestsRecoverySupport(runtimeInfo.isWindowsGuestsRecoverySupport())
                    .setSaaSRepositorySupport(runtimeInfo.isSaaSRepositorySupport())
                    .setOlrSupport(runtimeInfo.isOlrSupport())
                    .setAzureBlobupport(runtimeInfo.isAzureBlobSupport())
                    .setDirectConnectSupport(runtimeInfo.isDirectConnectSupport())
                    .setAllowRepositoryManagementCapability(transporterHost.getAllowRepositoryManagementCapability() == null || transporterHost.getAllowRepositoryManagementCapability())
                    .setAllowVmwarevSphereCapability(transporterHost.getAllowVmwarevSphereCapability() == null || transporterHost.getAllowVmwarevSphereCapability())
                    .setTapeManagementSupport(runtimeInfo.isTapeManagementSupport())
                    .setSupportsBottleneckDetection(runtimeInfo.isSupportsBottleneckDetection());
        }
    }

    public String getLocalEc2InstanceId() {
        try {
            // This reads the value that ConfigurationInfoServiceDefaults stores at startup; a
            // settings error is logged and gives null.
            return settingsService.getValue("system.metadata.ec2.instance.id");
        } catch (SettingServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    public String getProductInstallationUuid() {
        try {
            return settingsService.getValue("system.product.instance.uuid");
        } catch (SettingServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Annotated to run as the master tenant, like getInstallationDate.
     */
    @RunAsMasterTenant
    public String getUsageAnonymizedId() {
        try {
            return settingsService.getValue("system.product.anonymized.id");
        } catch (SettingServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    public boolean isAwsEc2Install() {
        // Requires a non-Windows host and a stored instance id; a settings error gives null and so
        // counts as not EC2.
        return !OsUtils.isWindows() && getLocalEc2InstanceId() != null;
    }

    private Collection<RepositoryInfoResponse> collectRepositoryInfos() throws BackupServiceException {
        Collection<BackupRepository> repositories = backupService.getAllRepositories();
        Collection<RepositoryInfoResponse> repositoryInfos = new ArrayList<>(repositories.size());
        for (BackupRepository repository: repositories) {
            BackupRepository.DATA_STORAGE_TYPE dataStorageType = repository.getDataStorageType();
            // Forever-incremental and incremental-with-full repositories count as generic; SaaS is
            // reported through its own flag.
            boolean isGeneric = dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL) || dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            RepositoryInfoResponse repositoryInfo = new RepositoryInfoResponse()
                    .setDataStorageType(dataStorageType)
                    .setGeneric(isGeneric)
                    .setSaas(dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY))
                    .setSupportFederatedRepo(repository.isSupportFederatedRepository());

            repositoryInfos.add(repositoryInfo);
        }

        return repositoryInfos;
    }

    @RunAsMasterTenant
    public DateTime getInstallationDate() {
        try {
            // The added timestamp of the first SYSTEM user is used as the installation date.
            User systemUser = userService.getByType(User.TYPE.SYSTEM).get(0);
            return systemUser.getAdded();
        } catch (UserServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    private static final class CachedProductConfiguration {

        private final ProductConfigurationResponse response;
        /**
         * Set when the holder is constructed, which happens right after collection.
         */
        private final long collectedAt = System.currentTimeMillis();

        private CachedProductConfiguration(ProductConfigurationResponse response) {
            this.response = response;
        }

        private ProductConfigurationResponse getResponse() {
            return response;
        }

        private boolean isFresh() {
            // The comparison is strictly less than: collected at 0 ms means fresh through 9,999 ms
            // and stale at 10,000 ms.
            return (System.currentTimeMillis() - collectedAt) < PRODUCT_CONFIGURATION_CACHE_TTL;
        }

    }

}
