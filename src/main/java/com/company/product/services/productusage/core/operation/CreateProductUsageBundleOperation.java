/*
 * Collects a usage snapshot of this installation and writes it as one JSON entry inside a new zip
 * file in the temp storage folder. run picks a job-run window and builds a
 * ProductUsageBundleMetadata inside it. The metadata has one section per construct or get method:
 * general, license, user, inventory, job, NAS, repository, recovery and administration data. It
 * then passes the metadata to BundleJobRunLimiter and serializes it with the shared Gson instance.
 * Several sections are filled by looping over every ProductUsageIntegration, each mutating the
 * same data object in turn, and DAO-backed sections run inside gr.readAndReturn closures. Many
 * counts are zeroed or skipped depending on whether multitenancy mode is on and whether this is
 * the master tenant.
 */
package com.company.product.services.productusage.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.support.productUsageBundle.AdministrationInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredIbmLpar;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.FederatedRepositoryInfo;
import com.company.product.api.support.productUsageBundle.GeneralInfo;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.JobToDestinationInfo;
import com.company.product.api.support.productUsageBundle.JobWithEnabledOptionInfo;
import com.company.product.api.support.productUsageBundle.LicenseInfo;
import com.company.product.api.support.productUsageBundle.NasInfo;
import com.company.product.api.support.productUsageBundle.ProductDeploymentInfo;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleMetadata;
import com.company.product.api.support.productUsageBundle.RecoverySessionInfo;
import com.company.product.api.support.productUsageBundle.RepositoryInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionSummaryInfo;
import com.company.product.api.support.productUsageBundle.StorageDeviceData;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.api.support.productUsageBundle.UserInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.call.CreateProductUsageBundleRequest;
import com.company.product.services.productusage.core.dao.JobRunWindow;
import com.company.product.services.productusage.core.dao.ProductUsageDao;
import com.company.product.services.productusage.core.integration.ProductUsageContext;
import com.company.product.services.productusage.core.integration.ProductUsageIntegration;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointRansomwareScanService;
import com.company.product.services.savepoint.core.dto.RansomwareScanInfo;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring singleton with no per-call fields: every value is built into locals and returned, so
 * concurrent run calls only share the injected services.
 */
@Component
public class CreateProductUsageBundleOperation {
    @Autowired
    private ProductUsageDao productUsageDao;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private ConfigurationInfoService configurationInfoService;
    @Autowired
    private StorageFolderService storageFolderService;
    /**
     * Generic resolver used for entity counts, full-table iteration (iterateAll) and the
     * readAndReturn closures that wrap every DAO read here.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private BackupObjectService backupObjectService;
    /**
     * Picks the alerter bean registered under the "AlerterMain" name; all warnings and the success
     * message in this class go through it.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private UserdataSettingsService userdataSettingsService;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected TransporterService transporterService;
    @Autowired
    private JobService jobService;
    @Autowired
    private SavepointRansomwareScanService savepointRansomwareScanService;

    /**
     * Written into the metadata as its version, so readers of the bundle can tell which layout of
     * the JSON they are parsing.
     */
    private static final int BUNDLE_FORMAT_VERSION = 2;

    /**
     * Prefixes for site-recovery map keys; getByJobTypeAndHvType appends NONE's name, so FAILOVER
     * looks up "FAILOVERNONE".
     */
    private static final String FAILOVER = "FAILOVER";
    private static final String FAILBACK = "FAILBACK";

    /**
     * Each NAS pattern captures everything after the key up to the end of that line, because "."
     * does not match line terminators by default; for example "modelName=\"Box\"" yields "\"Box\""
     * before stripOuterQuotes runs. The ASUSTOR pattern needs the spaces around "=".
     */
    private static final Pattern WD_MODEL_PATTERN = Pattern.compile("modelName=(.*)");
    private static final Pattern SYNOLOGY_VERSION_PATTERN = Pattern.compile("productversion=(.*)");
    private static final Pattern SYNOLOGY_BUILD_NUMBER_PATTERN = Pattern.compile("buildnumber=(.*)");
    private static final Pattern SYNOLOGY_OS_NAME_PATTERN = Pattern.compile("os_name=(.*)");
    private static final Pattern ASUSTOR_VERSION_PATTERN = Pattern.compile("Baseversion = (.*)");

    /**
     * NAS model and version values longer than this are dropped from the bundle.
     */
    private static final int MAX_NAS_VALUE_LENGTH = 255;
    /**
     * Message keys for the warning limitNasValue logs when it drops an over-long model or version
     * string.
     */
    private static final String NAS_MODEL_TOO_LONG_KEY = "services.productusage.nas.model.too.long";
    private static final String NAS_VERSION_TOO_LONG_KEY = "services.productusage.nas.version.too.long";

    public File run(CreateProductUsageBundleRequest request) throws ProductUsageServiceException {
        try {
            // A request without its own window falls back to JobRunWindow.current().
            JobRunWindow window = request.getJobRunWindow() != null ? request.getJobRunWindow() : JobRunWindow.current();
            // All metadata collection runs inside window.apply, so every section is gathered under
            // the chosen window rather than under whatever window is active outside.
            ProductUsageBundleMetadata metadata = window.apply(() -> createProductUsageMetadata(request.getTransferType(), request.isUninstall(), request.getTenant()));
            // The limiter runs after collection and before writing, so whatever it changes in the
            // job or general info is what ends up in the zip.
            BundleJobRunLimiter.limit(metadata.getJobInfo(), metadata.getGeneralInfo());
            File cbFile = writeProductUsageBundle(metadata);
            // The success message carries the file path and the anonymized id, which ties a file
            // on disk to the id written inside it.
            alerter.l7info("services.productusage.bundle.generated", cbFile.getAbsolutePath(), metadata.getAnonymizedUuid());
            return cbFile;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    private ProductUsageBundleMetadata createProductUsageMetadata(ProductUsageBundleConstants.TRANSFER_TYPE transferType, boolean isUninstall, @N Tenant tenant) throws Exception {
        // Repository data is gathered first because the counts below and several builder fields
        // reuse it; the triplet holds regular repositories, federated repositories, and the count
        // of FI job repositories.
        ImmutableTriplet<List<RepositoryInfo>, List<FederatedRepositoryInfo>, Integer> repositoryUsageInfo = getUsageRepositoryInfo();
        List<RepositoryInfo> repositoryInfoList = repositoryUsageInfo.getOne();

        // The four counts scan the same list: deduplication flag set, encryption flag set, and the
        // two data-storage types compared by enum name. A repository with another storage type is
        // counted in neither storage-type total.
        int noOfStoragesEnabledDeduplication = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(RepositoryInfo::getDeduplication).count();
        int noOfStoragesEnabledEncryption = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(RepositoryInfo::getEncryption).count();
        int noOfBackupRepoIncrementalWithFull = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(repositoryInfo -> BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.name().equals(repositoryInfo.getRepositoryDataStorageType())).count();
        int noOfBackupRepoForeverIncremental = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(repositoryInfo -> BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.name().equals(repositoryInfo.getRepositoryDataStorageType())).count();
        int noOfFiJobRepositories = repositoryUsageInfo.getThree();
        List<FederatedRepositoryInfo> federatedRepositoryInfoList = repositoryUsageInfo.getTwo();

        // The builder calls run in order, so sections are collected one after another and the
        // first one to throw aborts the whole bundle.
        return new ProductUsageBundleMetadata()
                .setAnonymizedUuid(configurationInfoService.getUsageAnonymizedId())
                .setTransferType(transferType)
                .setVersion(BUNDLE_FORMAT_VERSION)
                .setGeneralInfo(constructGeneralInfo())
                .setProductDeploymentInfo(constructProductDeploymentInfo(tenant == null ? null : tenant.getLicenseAllocationInfo()))
                .setUserInfo(constructUserInfo(tenant))
                .setDiscoveredInventoryData(constructDiscoveredInventoryData())
                .setTenantInventoryData(constructTenantInventoryData())
                .setJobInfo(constructJobInfo())
                .setNasInfo(constructNasInfo())
                .setNoOfAssignedNodes(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? getAssignedTransporters().size() : 0)
                .setNoOfAssignedDirectConnectNodes(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : getAssignedDirectConnectTransportersCount())
                .setNoOfAssignedRepositories(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? (repositoryInfoList.size() + federatedRepositoryInfoList.size()) : 0)
                .setNoOfRepositories(repositoryInfoList.size())
                .setNoOfBackupRepoIncrementalWithFull(noOfBackupRepoIncrementalWithFull)
                .setNoOfBackupRepoForeverIncremental(noOfBackupRepoForeverIncremental)
                .setNoOfStoragesEnabledDeduplication(noOfStoragesEnabledDeduplication)
                .setNoOfStoragesEnabledEncryption(noOfStoragesEnabledEncryption)
                .setNoOfFiJobRepositories(noOfFiJobRepositories)
                .setRepositoryInfo(repositoryInfoList)
                .setNoOfFederatedRepositories(federatedRepositoryInfoList.size())
                .setFederatedRepositoryInfo(federatedRepositoryInfoList)
                .setInventoryData(constructInventoryData())
                .setUninstall(isUninstall)
                .setStorageDeviceData(constructStorageDeviceData())
                .setRecoverySessionInfo(constructRecoverySessionInfo())
                .setAdministrationInfo(constructAdministrationInfo());
    }

    private GeneralInfo constructGeneralInfo() {
        // The JVM default locale supplies only the reported OS language; the product language
        // comes from the "system.lang" user setting instead.
        Locale locale = Locale.getDefault();
        // Both tenant lists are always queried but their sizes are reported only for the master
        // tenant in multitenancy mode.
        int noOfLocalTenant = multitenancyInfoService.getTenants().size();
        int noOfRemoteTenant = multitenancyInfoService.getRemoteTenants().size();
        List<MSPInfo> mspInfos = gr.getAll(MSPInfo.class);

        // Tenant type is one of three labels: standalone when multitenancy mode is off, otherwise
        // master or ordinary tenant.
        return new GeneralInfo()
                .setTenantType(!MultitenancyInfoService.isMultitenancyModeEnabled() ? "ST Installation" : MultitenancyInfoService.isMasterTenant() ? "MT Master Tenant" : "MT Tenant")
                .setRegistrationDate(configurationInfoService.getInstallationDate())
                .setBundleDate(JobRunWindow.current().getTo())
                .setProductVersion(VersionService.getProductVersion().getVersion())
                .setProductLanguage(userdataSettingsService.getValue("system.lang"))
                .setNoOfLocalTenants(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? noOfLocalTenant : 0)
                .setNoOfRemoteTenants(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? noOfRemoteTenant : 0)
                .setMspAdded(!MultitenancyInfoService.isMultitenancyModeEnabled() && !mspInfos.isEmpty())
                .setPlatform(OsUtils.detectLocalHostType().toString())
                .setOsName(OsUtils.getOsName())
                .setOsVersion(OsUtils.getOsVersion())
                .setOsLanguage(locale.getLanguage());
    }

    private ProductDeploymentInfo constructProductDeploymentInfo(@N LicenseAllocationInfo info) throws Exception {
        // A local tenant is any non-master tenant in multitenancy mode; such a tenant reports
        // license totals and maintenance as 0 or false, and only it can report allocations.
        boolean isLocalTenant = MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant();

        ProductDeploymentInfo productDeploymentInfo = new ProductDeploymentInfo();
        LicenseInfoResponse licenseInfoResponse = licensingService.getLicenseInfo();
        ProductLicense activeLicense = licenseService.getActiveProductLicense();
        // A missing license or missing property map becomes an empty map, so every property lookup
        // below falls back to its default of 0.
        Map<String, String> properties = activeLicense != null && activeLicense.getProperties() != null ? activeLicense.getProperties() : Collections.emptyMap();
        LicensingConstants.LIMIT_MODE limitMode = resolveLimitMode(properties);
        // Allocation counts need both a local tenant and a non-null LicenseAllocationInfo.
        boolean hasAllocation = isLocalTenant && info != null;
        // Socket and workload allocations are mutually exclusive by limit mode; when
        // resolveLimitMode returns null, all four socket and workload counts stay 0, even with an
        // allocation present.
        int noOfAssignedSocket = hasAllocation && limitMode == LicensingConstants.LIMIT_MODE.SOCKET ? info.getAllocated().intValue() : 0;
        int noOfAssignedWorkload = hasAllocation && limitMode == LicensingConstants.LIMIT_MODE.VM ? info.getAllocated().intValue() : 0;
        int noOfAssignedSocketForRtr = hasAllocation && limitMode == LicensingConstants.LIMIT_MODE.SOCKET ? info.getAllocatedForRtr().intValue() : 0;
        int noOfAssignedWorkloadForRtr = hasAllocation && limitMode == LicensingConstants.LIMIT_MODE.VM ? info.getAllocatedForRtr().intValue() : 0;
        int noOfAssignedEc2Instance = hasAllocation ? info.getAllocatedEc2Instances().intValue() : 0;
        int noOfAssignedPhysicalServer = hasAllocation ? info.getAllocatedPhysicalServers().intValue() : 0;
        int noOfAssignedPhysicalWorkstation = hasAllocation ? info.getAllocatedPhysicalWorkstations().intValue() : 0;
        int noOfAssignedOffice365User = hasAllocation ? info.getAllocatedOffice365Users().intValue() : 0;
        int noOfAssignedOracleDatabase = hasAllocation ? info.getAllocatedOracleDatabases().intValue() : 0;
        // Integer division by 1073741824 (2^30) truncates: 3221225472 gives 3 and 1073741823 gives
        // 0. The same divisor applies to the two license file-share sizes below.
        long assignedFileShareSize = hasAllocation ? info.getAllocatedTotalNasSize().longValue() / 1073741824L : 0;
        long assignedFileShareSizeSubscription = hasAllocation ? info.getAllocatedTotalNasSizeSubscription().longValue() / 1073741824L : 0;

        ProductVersion productVersion = VersionService.getProductVersion();
        String description = Lang.get("services.productusage.bundle.description", productVersion.getProductName(), productVersion.getVersion());
        // An expiresIn of 0 means no expiration date; otherwise the millisecond value is turned
        // into seconds and added to now, e.g. 86400000 becomes now plus 86400 seconds.
        org.joda.time.DateTime licenseExpirationDate = licenseInfoResponse.getExpiresIn() == 0 ? null : DatetimeUtils.getCurrentDatetime().plusSeconds((int) (licenseInfoResponse.getExpiresIn() / 1000));
        LicenseInfo licenseInfo = new LicenseInfo()
                .setType(licenseInfoResponse.getType().toString())
                .setUuid(licenseInfoResponse.getSerial())
                .setWorkloadLicense(licenseInfoResponse.isWorkloadLicense())
                .setMaintenanceActive(!isLocalTenant && !licenseInfoResponse.getMaintenanceMode().equals(LicensingConstants.MAINTENANCE_MODE.NONE))
                .setLicenseExpirationDate(licenseExpirationDate)
                .setNoOfWorkload(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT.toString()), 0) : 0)
                .setNoOfSocket(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT.toString()), 0) : 0)
                .setNoOfWorkloadForRtr(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString()), 0) : 0)
                .setNoOfSocketForRtr(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString()), 0) : 0)
                .setNoOfEc2Instance(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString()), 0) : 0)
                .setNoOfPhysicalServer(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString()), 0) : 0)
                .setNoOfPhysicalWorkstation(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString()), 0) : 0)
                .setNoOfOffice365User(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString()), 0) : 0)
                .setNoOfOracleDatabase(!isLocalTenant ? NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString()), 0) : 0)
                .setFileShareSize(!isLocalTenant ? NumberUtils.toLong(properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString()), 0L) / 1073741824L : 0L)
                .setFileShareSizeSubscription(!isLocalTenant ? NumberUtils.toLong(properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION.toString()), 0L) / 1073741824L : 0L)
                .setNoOfAssignedSocket(noOfAssignedSocket)
                .setNoOfAssignedec2Instance(noOfAssignedEc2Instance)
                .setNoOfAssignedOffice365User(noOfAssignedOffice365User)
                .setNoOfAssignedOracleDatabase(noOfAssignedOracleDatabase)
                .setNoOfAssignedPhysicalServer(noOfAssignedPhysicalServer)
                .setNoOfAssignedPhysicalWorkstation(noOfAssignedPhysicalWorkstation)
                .setNoOfAssignedWorkload(noOfAssignedWorkload)
                .setAssignedFileShareSize(assignedFileShareSize)
                .setNoOfAssignedSocketForRtr(noOfAssignedSocketForRtr)
                .setNoOfAssignedWorkloadForRtr(noOfAssignedWorkloadForRtr)
                .setAssignedFileShareSizeSubscription(assignedFileShareSizeSubscription);

        productDeploymentInfo.setLicenseInfo(licenseInfo);
        productDeploymentInfo.setVersion(productVersion.getVersion());
        productDeploymentInfo.setBuild(productVersion.getBuild());
        // The deployment UUID is the installation id, separate from the anonymized id set at the
        // top level of the metadata.
        String deploymentUuid = configurationInfoService.getProductInstallationUuid();
        productDeploymentInfo.setDeploymentUuid(deploymentUuid);

        productDeploymentInfo.setDescription(description);
        return productDeploymentInfo;
    }

    /**
     * Maps the license's target-limit-mode property onto LIMIT_MODE by exact, case-sensitive
     * constant name; EnumUtils.getEnum returns null for null or unknown names.
     */
    private LicensingConstants.LIMIT_MODE resolveLimitMode(Map<String, String> properties) {
        String limitModeValue = properties.get(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE.toString());
        LicensingConstants.LIMIT_MODE limitMode = EnumUtils.getEnum(LicensingConstants.LIMIT_MODE.class, limitModeValue);
        // Only a present but unrecognized value is logged; a missing or empty property yields null
        // silently.
        if (limitMode == null && !StringUtils.isEmpty(limitModeValue)) {
            alerter.l7warn("services.productusage.license.limit.mode.unknown", limitModeValue);
        }
        return limitMode;
    }

    private UserInfo constructUserInfo(@N Tenant tenant) {
        UserInfo userInfo = new UserInfo();
        // Single-element arrays let the anonymous closure write results back, since captured
        // locals must be effectively final.
        int[] noOfLocalCreatedUser = {0};
        int[] noOfLoggedInAdUser = {0};
        int[] noOfCustomCreatedRole = {0};
        // All three counts run inside one closure executed through runAsMasterSystemNoException,
        // and every query is restricted to the given tenant, which may be null.
        new RunAsClosureNoReturn() {
            public void execute() {
                // Counts users that are not DELETED and whose type is ADMIN or NORMAL.
                noOfLocalCreatedUser[0] = gr.getInstanceCount(User.class, Filter.create(
                        FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED),
                        FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant),
                        FilterCriterion.create("type", FilterCriterion.TYPE.IN, Arrays.asList(User.TYPE.ADMIN, User.TYPE.NORMAL))
                ));

                // Counts users with a non-null sid, which the result names as logged-in AD users.
                noOfLoggedInAdUser[0] = gr.getInstanceCount(User.class, Filter.create(
                        FilterCriterion.create("sid", FilterCriterion.TYPE.NOT_NULL),
                        FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                ));

                // Custom roles are those with a null isBuiltin, a type other than REMOTE_TENANT
                // and the same tenant; the three criteria are combined with AND.
                FilterCriterion criterion = new FilterCriterion()
                        .setType(FilterCriterion.TYPE.AND)
                        .setCriteria(
                                FilterCriterion.create("isBuiltin", FilterCriterion.TYPE.NULL),
                                FilterCriterion.create("type", FilterCriterion.TYPE.NEQ, Role.TYPE.REMOTE_TENANT),
                                FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                        );

                noOfCustomCreatedRole[0] = gr.getInstanceCount(Role.class, Filter.create(criterion));
            }
        }.runAsMasterSystemNoException();

        userInfo.setNoOfLoggedInAdUser(noOfLoggedInAdUser[0]);
        userInfo.setNoOfLocalCreatedUser(noOfLocalCreatedUser[0]);
        userInfo.setNoOfCustomCreatedRole(noOfCustomCreatedRole[0]);

        return userInfo;
    }

    private InventoryData constructInventoryData() throws Exception {
        InventoryData inventoryData = new InventoryData();
        // Every registered integration gets the same InventoryData in turn, so a later integration
        // can overwrite fields an earlier one set.
        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        for (ProductUsageIntegration<?> integration : integrations.getIntegrations()) integration.updateInventoryData(inventoryData);
        return inventoryData;
    }

    private StorageDeviceData constructStorageDeviceData() throws ProductUsageServiceException {
        StorageDeviceData storageDeviceData = new StorageDeviceData();
        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        // Unlike the other integration loops, this one declares only ProductUsageServiceException,
        // which is what updateStorageDeviceData may throw.
        for (ProductUsageIntegration<?> integration : integrations.getIntegrations()) integration.updateStorageDeviceData(storageDeviceData);
        return storageDeviceData;
    }

    private RecoverySessionInfo constructRecoverySessionInfo() throws Exception {
        // The DAO call is wrapped in gr.readAndReturn so it runs as a read through the resolver;
        // the same pattern recurs for every productUsageDao call below.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            public RecoverySessionInfo execute() throws Exception {
                return productUsageDao.collectRecoverySessionInfo();
            }
        });
    }

    private AdministrationInfo constructAdministrationInfo() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            public AdministrationInfo execute() throws Exception {
                return productUsageDao.collectAdministrationInfo();
            }
        });
    }

    private DiscoveredInventoryData constructDiscoveredInventoryData() throws Exception {
        DiscoveredInventoryData discoveredInventoryData = new DiscoveredInventoryData();
        List<DiscoveredIbmLpar> discoveredIbmLparList = new ArrayList<>();
        DiscoveredIbmLpar discoveredIbmLpar = new DiscoveredIbmLpar();

        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        // Integrations run first, so the tape and LPAR fields set right after always win over any
        // values they wrote.
        for (ProductUsageIntegration<?> integration : integrations.getIntegrations()) integration.updateDiscoveredInventoryData(discoveredInventoryData);

        // LPAR data is fixed at false, 0 and an empty list, while tape counts are totals of all
        // TapeDevice and TapeCartridge rows.
        discoveredInventoryData.setNoOfAddedTapeDevices(gr.getInstanceCount(TapeDevice.class))
                .setNoOfAddedTapeCartridges(gr.getInstanceCount(TapeCartridge.class))
                .setIbmLpar(false)
                .setNoOfDiscoveredIbmLpars(0)
                .setDiscoveredIbmLparList(discoveredIbmLparList);
        return discoveredInventoryData;
    }

    private NasInfo constructNasInfo() throws Exception {
        NasInfo nasInfo = new NasInfo();

        // Each NAS branch sets its own flag and then probes the host with shell commands; a host
        // type without a case leaves NasInfo at its defaults.
        OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
        switch (localHostType) {
            case WD_NAS:
                nasInfo.setWesternDigital(true);
                // Probe results can be null when the command fails, and every helper below passes
                // null through, so a failed probe leaves that field null instead of aborting.
                String resultModel = readNasProbe("cat /etc/system.conf");
                String wdVersion = readNasProbe("cat /etc/version");
                // The model comes from the first modelName= line with one outer quote pair
                // removed, then the length check.
                nasInfo.setWesternDigitalModel(limitNasModel(stripOuterQuotes(findGroup(WD_MODEL_PATTERN, resultModel))));
                nasInfo.setWesternDigitalVersion(limitNasVersion(stripLineBreaks(wdVersion)));
                break;
            case QNAP_NAS:
                nasInfo.setQnap(true);
                nasInfo.setQnapModel(limitNasModel(stripLineBreaks(readNasProbe("getsysinfo model"))));

                // Version and build number are joined with no separator and only when both probes
                // succeeded, e.g. "5.1.0\n" and "1234\n" become "5.1.01234"; otherwise the version
                // is null.
                String qnapVersion = readNasProbe("getcfg system version");
                String qnapBuildNumber = readNasProbe("getcfg system 'Number'");
                nasInfo.setQnapVersion(qnapVersion != null && qnapBuildNumber != null ? limitNasVersion(stripLineBreaks(qnapVersion + qnapBuildNumber)) : null);
                break;
            case SYNOLOGY_NAS:
                nasInfo.setSynology(true);
                nasInfo.setSynologyModel(limitNasModel(stripLineBreaks(readNasProbe("uname -n"))));

                // Version, build number and OS name are read from the same file output.
                String resultVersion = readNasProbe("cat /etc/VERSION");
                String synologyVersion = stripOuterQuotes(findGroup(SYNOLOGY_VERSION_PATTERN, resultVersion));
                // Build and OS name are added only when a version was found: productversion="7.2",
                // buildnumber="100", os_name="OS" gives "OS 7.2-100", and a missing build gives
                // "OS 7.2".
                if (synologyVersion != null) {
                    String buildNumber = stripOuterQuotes(findGroup(SYNOLOGY_BUILD_NUMBER_PATTERN, resultVersion));
                    if (!StringUtils.isEmpty(buildNumber))
                        synologyVersion = synologyVersion + "-" + buildNumber;

                    String osName = stripOuterQuotes(findGroup(SYNOLOGY_OS_NAME_PATTERN, resultVersion));
                    if (!StringUtils.isEmpty(osName))
                        synologyVersion = osName + " " + synologyVersion;
                }
                nasInfo.setSynologyVersion(limitNasVersion(stripLineBreaks(synologyVersion)));
                break;
            case ASUSTOR_NAS:
                nasInfo.setAustor(true);
                nasInfo.setAsustorModel(limitNasModel(stripLineBreaks(readNasProbe("uname -n"))));
                String resultAsustorVersion = readNasProbe("cat /etc/nas.conf");
                // The version is the rest of the "Baseversion = " line; without that line the
                // version is null.
                nasInfo.setAsustorVersion(limitNasVersion(stripLineBreaks(findGroup(ASUSTOR_VERSION_PATTERN, resultAsustorVersion))));
                break;
            case NETGEAR_NAS:
                nasInfo.setNetgear(true);
                // The model is the first non-blank line of the model file; the version is the part
                // after "=" and before the first comma of the version file.
                nasInfo.setNetgearModel(parseNetgearModel(readNasProbe("cat /proc/readynas/model")));
                nasInfo.setNetgearVersion(limitNasVersion(parseNetgearVersion(readNasProbe("cat /etc/os_version"))));
                break;
            // FREENAS and TRUENAS share one branch and both set the same FreeNas flag and version
            // field.
            case FREENAS:
            case TRUENAS:
                nasInfo.setFreeNas(true);
                // The version is the first non-blank, trimmed line printed by uname -v, limited
                // like the other versions.
                nasInfo.setFreeNasVersion(parseFreeNasVersion(readNasProbe("uname -v")));
                break;
        }

        return nasInfo;
    }

    /**
     * Runs one shell command and returns its output. Only IOException is turned into a warning and
     * null, so the NAS section degrades per field; any other exception propagates and fails the
     * bundle.
     */
    private String readNasProbe(String command) {
        try {
            return OsUtils.execReadToString(command, false);
        } catch (IOException exception) {
            alerter.l7warn("services.productusage.nas.probe.failed", command, Utils.getDescription(exception));
            return null;
        }
    }

    /**
     * Values up to MAX_NAS_VALUE_LENGTH characters are kept as they are; a longer one is dropped
     * to null with a warning giving its length and the limit, so 255 characters pass and 256 do
     * not. Null passes unchanged.
     */
    private String limitNasValue(String value, String messageKey) {
        if (value != null && value.length() > MAX_NAS_VALUE_LENGTH) {
            alerter.l7warn(messageKey, value.length(), MAX_NAS_VALUE_LENGTH);
            return null;
        }
        return value;
    }

    private String limitNasModel(String value) {
        return limitNasValue(value, NAS_MODEL_TOO_LONG_KEY);
    }

    private String limitNasVersion(String value) {
        return limitNasValue(value, NAS_VERSION_TOO_LONG_KEY);
    }

    private String parseNetgearModel(String modelFileContent){
        return limitNasModel(firstNonBlankLine(modelFileContent));
    }

    private String parseFreeNasVersion(String versionOutput) {
        return limitNasVersion(firstNonBlankLine(versionOutput));
    }

    /**
     * Takes the text after the first "=" up to the first comma. "version=6.10.3,x" gives "6.10.3".
     * With no comma (index -1) or a comma before the "=", e.g. "a,b=c", the text runs to the end,
     * giving "c". No "=" yields null.
     */
    private static String parseNetgearVersion(String versionFileContent) {
        if (versionFileContent == null)
            return null;

        int separatorIndex = versionFileContent.indexOf('=');
        if (separatorIndex < 0)
            return null;

        int endIndex = versionFileContent.indexOf(',');
        return endIndex < separatorIndex
                ? versionFileContent.substring(separatorIndex + 1)
                : versionFileContent.substring(separatorIndex + 1, endIndex);
    }

    /**
     * Splits on any line break (\R), trims each line and returns the first one that is not empty,
     * or null when none has content; for example "\n  v1 \nv2" gives "v1".
     */
    private static String firstNonBlankLine(String value) {
        return Arrays.stream(StringUtils.toEmpty(value).split("\\R"))
                .map(String::trim)
                .filter(line -> !StringUtils.isEmpty(line))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns group 1 of the first match anywhere in the text, or null when the text is null or
     * nothing matches.
     */
    private static String findGroup(Pattern pattern, String value) {
        if (value == null)
            return null;

        Matcher matcher = pattern.matcher(value);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String stripOuterQuotes(String value) {
        // Removes at most one leading and one trailing double quote, so "\"A\"" becomes "A" while
        // an inner quote in "A\"B" is kept.
        return value == null ? null : value.replaceAll("^\"|\"$", "");
    }

    private static String stripLineBreaks(String value) {
        // Removes every \n and \r anywhere in the value, not only at the end, so "a\r\nb" becomes
        // "ab".
        return value == null ? null : value.replace("\n", "").replace("\r", "");
    }

    private JobInfo constructJobInfo() throws Exception {
        JobInfo jobInfo = new JobInfo();
        // Counters live in single-element arrays because the iterateAll lambda can only capture
        // effectively final locals.
        int[] noOfBackupJobs = {0};
        int[] noOfReplicationJobs = {0};
        int[] noOfReplicationFromBackupJobs = {0};
        int[] noOfVmsInReplicationFromBackupJobs = {0};
        int[] noOfBackupCopyJobs = {0};
        int[] noOfSiteRecoveryJobs = {0};

        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        try {
            // Holds the first integration failure from inside the lambda, which cannot throw a
            // checked exception itself.
            final Exception[]  exception = new Exception[1];
            // Per-hypervisor context returned by each updateJobInfo call and handed to the next
            // call for the same type; the first call for a type receives null.
            final Map<CommonConstants.HvType, ProductUsageContext> contexts = new HashMap<>();
            // The hypervisor keys whose integration supports replication from backup; only jobs of
            // those types contribute VMs to the replication-from-backup count.
            final Set<Enum> supportReplicationFromBackup = integrations.getIntegrationKeys().stream()
                    .filter(it -> integrations.get(it).supportsReplicationFromBackup())
                    .collect(Collectors.toSet());
            gr.iterateAll(Job.class, element -> {
                Job item = element;

                // Arrow cases do not fall through, and job types not listed here are counted
                // nowhere but still reach the integration step below.
                switch (item.getType()) {
                    case BACKUP -> noOfBackupJobs[0]++;
                    case REPLICATION -> {
                        noOfReplicationJobs[0]++;

                        List<JobObject> jobObjects;
                        // Only replication jobs flagged as from-backup load their job objects; the
                        // checked exception is rethrown unchecked because the lambda cannot throw
                        // it, and it ends the iteration.
                        if (item.getFromBackup()) {
                            try {
                                jobObjects = jobService.collectJobObjectsByJob(item);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }

                            noOfReplicationFromBackupJobs[0]++;
                            // Counts job objects with a non-null source vid, but only when the
                            // job's hypervisor type supports replication from backup, e.g. 4
                            // objects with 3 vids on a supported type add 3.
                            noOfVmsInReplicationFromBackupJobs[0] += (int) jobObjects.stream()
                                    .filter(jo -> jo.getSourceVid() != null && supportReplicationFromBackup.contains(item.getHvType()))
                                    .count();
                        }
                    }
                    case SITE_RECOVERY -> {
                        // Site-recovery and backup-copy jobs are switched to HvType.NONE on the
                        // iterated object, so the integration lookup below uses the NONE key for
                        // them.
                        item.setHvType(CommonConstants.HvType.NONE);
                        noOfSiteRecoveryJobs[0]++;
                    }
                    case BACKUP_COPY -> {
                        item.setHvType(CommonConstants.HvType.NONE);
                        noOfBackupCopyJobs[0]++;
                    }
                }

                // After the first failure, integration updates are skipped for the remaining jobs,
                // while the job counters keep running to the end of the iteration.
                if (exception[0] == null) {
                    CommonConstants.HvType hvType = item.getHvType();
                    // Jobs whose hypervisor type has no integration are counted but produce no
                    // per-integration job info.
                    if (integrations.exists(hvType)) {
                        try {
                            ProductUsageContext updatedContext = integrations.get(hvType).updateJobInfo(jobInfo, item, contexts.get(hvType));
                            contexts.put(hvType, updatedContext);
                        } catch (ProductUsageServiceException e) {
                            // The failure is logged immediately and kept; it is rethrown only
                            // after iterateAll finishes.
                            alerter.error(e);
                            exception[0] = e;
                        }
                    }
                }
            });

            // The stored exception is thrown here and caught by the outer catch, so it reaches the
            // caller wrapped in a new ProductUsageServiceException.
            if (exception[0] != null) throw exception[0];

            // Defaults are applied after every job has been seen, giving each integration the
            // chance to fill statistic fields no job touched.
            for (ProductUsageIntegration<?> integration : integrations.getIntegrations()) integration.setDefaultStatisticInfo(jobInfo);
            // One lookup map serves both the failover and the failback entries below.
            Map<String, SiteRecoveryActionStatisticInfo> jobTypeAndHvTypeToAction = mapActionTypeAndHvTypeToAction();

            jobInfo.setNoOfBackupJobs(noOfBackupJobs[0] )
                    .setNoOfReplicationJobs(noOfReplicationJobs[0])
                    .setNoOfSiteRecoveryJobs(noOfSiteRecoveryJobs[0])
                    .setNoOfBackupCopyJobs(noOfBackupCopyJobs[0])
                    .setBackupCopyToTapeJobStatisticInfo(getBackupCopyToTapeJobStatisticInfo())
                    .setBackupCopyToTapeRecoveryJobStatisticInfo(getBackupCopyToTapeRecoveryJobStatisticInfo())
                    .setNoOfReplicationFromBackupJobs(noOfReplicationFromBackupJobs[0])
                    .setNoOfVmsInReplicationFromBackupJobs(noOfVmsInReplicationFromBackupJobs[0])
                    .setReplicationFromBackupJobStatisticInfo(getReplicationFromBackupJobStatisticInfo())
                    .setFailoverActionStatisticInfo(getByJobTypeAndHvType(jobTypeAndHvTypeToAction, FAILOVER))
                    .setFailbackActionStatisticInfo(getByJobTypeAndHvType(jobTypeAndHvTypeToAction, FAILBACK))
                    .setJobToDestinationInfo(getJobToDestinationInfo())
                    .setJobWithEnabledOptionInfo(getJobWithEnabledOptionInfo())
                    .setNoOfBackupObjectsWithImmutableRps(getNumberBackupObjectsWithImmutability());
        } catch (Exception e) {
            throw new ProductUsageServiceException(e);
        }

        return jobInfo;
    }

    private TenantInventoryData constructTenantInventoryData() throws Exception {
        TenantInventoryData tenantInventoryData = new TenantInventoryData();
        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        for (ProductUsageIntegration<?> integration : integrations.getIntegrations()) integration.updateTenantInventoryData(tenantInventoryData);

        return tenantInventoryData;
    }

    /**
     * Builds the repository section in one pass and returns regular repository infos, federated
     * repository infos and the count of FI job repositories. Federated members are skipped unless
     * they are FI job repositories, so a member's data is not listed on its own.
     */
    private ImmutableTriplet<List<RepositoryInfo>, List<FederatedRepositoryInfo>, Integer> getUsageRepositoryInfo() throws Exception {
        List<RepositoryInfo> repositoryInfoList = new ArrayList<>();
        List<FederatedRepositoryInfo> federatedRepositoryInfoList = new ArrayList<>();

        List<BackupRepository> backupRepositoryList = backupService.getAllRepositories();
        int noOfFiJobRepository = 0;

        // On the master tenant in multitenancy mode, ransomware scan totals are not gathered and
        // stay 0 for every repository.
        boolean isMasterTenant = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();

        for (BackupRepository backupRepository : backupRepositoryList) {
            if (!backupRepository.isFederatedRepositoryMember() || backupRepository.isFiJobRepository()) {
                int noOfSavepoint = 0;
                int noOfEncryptedSavepoint = 0;
                int infectedSavepointCount = 0;
                int noThreatSavepointCount = 0;
                int cleanSavepointCount = 0;
                int notScannedSavepointCount = 0;
                int scannedSavepointCount = 0;
                int scannedBackupCount = 0;

            // Savepoint and encrypted-savepoint counts are summed over every backup object in the
            // repository before the tenant check, so they are filled on every tenant.
            for (BackupObject backupObject: backupObjectService.getByRepository(backupRepository)) {
                    noOfSavepoint += backupObjectService.getSavepointCount(backupObject).intValue();
                    noOfEncryptedSavepoint += savepointEncryptionOptionsService.checkEncryptedSavepointsState(backupObject.getId()).getEncryptedCount();

                    // The continue skips only the ransomware scan part for this backup object.
                    if (isMasterTenant) { continue; }

                    RansomwareScanInfo ransomwareScanInfo = savepointRansomwareScanService.getRansomwareScanInfo(backupObject);
                    if (ransomwareScanInfo != null) {
                        infectedSavepointCount += ransomwareScanInfo.getInfectedRecoveryPointCount();
                        noThreatSavepointCount += ransomwareScanInfo.getNoThreatRecoveryPointCount();
                        cleanSavepointCount += ransomwareScanInfo.getCleanRecoveryPointCount();
                        notScannedSavepointCount += ransomwareScanInfo.getNotScannedRecoveryPointCount();
                        int scannedCount = ransomwareScanInfo.getScannedRecoveryPointCount();
                        scannedSavepointCount += scannedCount;
                        // A backup object counts as scanned when it has at least one scanned
                        // recovery point; e.g. objects with 2, 0 and 5 scanned points give 7
                        // scanned points and 2 scanned backups.
                        if (scannedCount > 0) scannedBackupCount++;
                    }
                }

                // Free and consumed values are divided by 2^30 and rounded to one decimal; total
                // space is their sum, e.g. 1.5 used plus 2.3 free gives 3.8.
                double freeSpace = CommonUtils.roundDecimal(backupRepository.getFreeSpace() / 1073741824.0, 1);
                double usedSpace = CommonUtils.roundDecimal(backupRepository.getConsumedSpace() / 1073741824.0, 1);

                // A federated repository that is also an FI job repository falls to the regular
                // branch and gets the full RepositoryInfo, including scan and vendor fields.
                if (backupRepository.isFederatedRepository() && !backupRepository.isFiJobRepository()) {
                    int noOfMembers = backupService.getAllFederatedRepositoryMember(backupRepository).size();
                    FederatedRepositoryInfo federatedRepositoryInfo = new FederatedRepositoryInfo()
                            .setRepositoryType(backupRepository.getLocationName())
                            .setRepositoryFreeSpace(freeSpace)
                            .setRepositorySpace(usedSpace + freeSpace)
                            .setRepositoryUsedSpace(usedSpace)
                        .setNoOfBackups(backupRepository.getStats().getBackupCount().intValue())
                            .setNoOfRecoveryPoints(noOfSavepoint)
                            .setNoOfMembers(noOfMembers);
                    federatedRepositoryInfoList.add(federatedRepositoryInfo);
                } else {
                    RepositoryInfo repositoryInfo = new RepositoryInfo()
                            .setRepositoryType(backupRepository.getLocationName())
                            .setRepositoryFreeSpace(freeSpace)
                            .setRepositorySpace(usedSpace + freeSpace)
                            .setRepositoryUsedSpace(usedSpace)
                        .setNoOfBackups(backupRepository.getStats().getBackupCount().intValue())
                            .setNoOfRecoveryPoints(noOfSavepoint)
                            .setNoOfEncryptedRecoveryPoints(noOfEncryptedSavepoint)
                            .setNoOfScannedBackups(scannedBackupCount)
                            .setNoOfScannedRecoveryPoints(scannedSavepointCount)
                            .setNoOfNotScannedRecoveryPoints(notScannedSavepointCount)
                            .setNoOfInfectedRecoveryPoints(infectedSavepointCount)
                            .setNoOfCleanRecoveryPoints(cleanSavepointCount)
                            .setNoOfNoThreatRecoveryPoints(noThreatSavepointCount)
                            .setDeduplication(backupRepository.getDeduplication())
                            .setEncryption(backupRepository.getEncryption())
                            .setRepositoryVendor(getRepositoryVendorByType(backupRepository.getType()))
                            .setRepositoryDataStorageType(backupRepository.getDataStorageType().name());
                    repositoryInfoList.add(repositoryInfo);
                }

                // Counted regardless of which list the repository went into.
                if (backupRepository.isFiJobRepository()) {
                    noOfFiJobRepository++;
                }
            }
        }

        return new ImmutableTriplet<>(repositoryInfoList, federatedRepositoryInfoList, noOfFiJobRepository);
    }

    /**
     * Returns a display name for each object-storage type in the switch and null for any other
     * type, which leaves the vendor field empty.
     */
    private String getRepositoryVendorByType(BackupRepository.TYPE type) {
        switch (type) {
            case AMAZON_S3:
                return "Amazon S3";
            case AZURE_BLOB:
                return "Microsoft Azure";
            case WASABI:
                return "Wasabi";
            case BACKBLAZE:
                return "Backblaze";
            case AMAZON_EBS:
                return "Amazon EC2";
            case S3_COMPATIBLE:
                return "Generic S3-compatible Storage";
            case QUOBJECT:
                return "QNAP QuObjects";
            default:
                return null;
        }
    }

    /**
     * Copies all transporters into a new list; the caller uses only its size.
     */
    private List<TransporterHost> getAssignedTransporters() throws Exception {
        Collection<TransporterHost> transporterHostList = transporterService.getAllTransporters();
        return new ArrayList<>(transporterHostList);
    }

    private int getAssignedDirectConnectTransportersCount() throws Exception {
        return transporterService.getDirectConnectTransportersCount();
    }

    private File writeProductUsageBundle(ProductUsageBundleMetadata metadata) throws IOException, StorageFolderServiceException {
        // The target file is named and placed first; the streams below create and fill it.
        File cbFile = createOutputFile();
        // Resources close in reverse order, zip stream then file stream, before the catch block
        // runs, so the file is no longer open when it is deleted.
        try (
                OutputStream fileStream = Files.newOutputStream(cbFile.toPath());
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fileStream))
        ) {
            addMetadataToBundle(metadata, zos);
            // Ends the single metadata entry; finish then writes the zip central directory before
            // the streams are closed.
            zos.closeEntry();
            zos.finish();

            return cbFile;
        } catch (Throwable t) {
            // Any failure deletes the partial file, so a caller never receives a broken zip. The
            // original exception is rethrown, and precise rethrow keeps the declared types.
            FileUtils.deleteQuietly(cbFile);
            throw t;
        }
    }

    private void addMetadataToBundle(ProductUsageBundleMetadata metadata, ZipOutputStream zos) throws IOException {
        // The bundle holds exactly one entry, named by ProductUsageBundleMetadata.TARGET_FILE.
        zos.putNextEntry(new ZipEntry(ProductUsageBundleMetadata.TARGET_FILE));
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        SerializationUtils.getSharedGsonInstance().toJson(metadata, ProductUsageBundleMetadata.class, writer);
        // The writer is flushed but not closed, pushing buffered JSON into the open entry while
        // leaving entry and stream closing to writeProductUsageBundle.
        writer.flush();
    }

    private File createOutputFile() throws StorageFolderServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The name combines a formatted current timestamp with a random UUID, so bundles created
        // in the same second still get distinct files.
        String fileName = Lang.get(
                "services.productusage.bundle.default.fname",
                RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4()),
                UUID.randomUUID().toString()
        );

        // The ".zip" suffix is added before renderFilename, which takes "-" as its second
        // argument.
        String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }

    private JobStatisticInfo getReplicationFromBackupJobStatisticInfo() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobStatisticInfo execute() throws Exception {
                // The statistic object from the DAO is completed with successful and failed run
                // lists from two further queries in the same read closure.
                JobStatisticInfo replicationFromBackup = productUsageDao.collectReplicationFromBackupJobStatisticInfo();
                replicationFromBackup.setSuccessfulJobRuns(productUsageDao.collectSuccessfulReplicationFromBackupJobRunInfo())
                    .setFailedJobRuns(productUsageDao.collectFailedReplicationFromBackupJobRunInfo());
                return replicationFromBackup;
            }
        });
    }

    private Map<String, SiteRecoveryActionStatisticInfo> mapActionTypeAndHvTypeToAction() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public Map<String, SiteRecoveryActionStatisticInfo> execute() throws Exception {
                // Actions, per-type action counts, summaries and successful and failed runs are
                // all read in one closure; summaries and runs are grouped by generateKey so each
                // action can take its own lists.
                List<SiteRecoveryActionStatisticInfo> actionStatisticInfos = productUsageDao.collectActionStatisticInfos();
                Map<String, Integer> noOfActionsByType = productUsageDao.collectNoOfActionsByType();
                Map<String, List<SiteRecoveryActionSummaryInfo>> jobTypeAndHvTypeToActionSummaries = productUsageDao.collectSiteRecoveryActionSummaryInfos().stream()
                        .collect(Collectors.groupingBy(SiteRecoveryActionSummaryInfo::generateKey));
                Map<String, List<SuccessfulJobRunInfo>> jobTypeAndHvTypeToSuccessfulActionRuns = productUsageDao.collectSuccessfulSrActionRunInfo().stream()
                        .collect(Collectors.groupingBy(SuccessfulJobRunInfo::generateKey));
                Map<String, List<FailedJobRunInfo>> jobTypeAndHvTypeToFailedActionRuns = productUsageDao.collectFailedSrActionRunInfo().stream()
                        .collect(Collectors.groupingBy(FailedJobRunInfo::generateKey));

                // Actions with an empty job type are dropped. The action count is looked up by job
                // type, defaulting to 0, while the lists use the composite key and stay null when
                // no group exists. On duplicate keys the first action is kept.
                return CollectionUtils.emptyIfNull(actionStatisticInfos).stream()
                        .filter(a -> !StringUtils.isEmpty(a.getJobType()))
                        .map(a -> a.setNoOfActions(noOfActionsByType.getOrDefault(a.getJobType(), 0))
                                .setActionSummaries(jobTypeAndHvTypeToActionSummaries.get(a.generateKey()))
                                .setSuccessfulActionRuns(jobTypeAndHvTypeToSuccessfulActionRuns.get(a.generateKey()))
                                .setFailedActionRuns(jobTypeAndHvTypeToFailedActionRuns.get(a.generateKey())))
                        .collect(Collectors.toMap(SiteRecoveryActionStatisticInfo::generateKey, a -> a, (a1, a2) -> a1));
            }
        });
    }

    private SiteRecoveryActionStatisticInfo getByJobTypeAndHvType(Map<String, SiteRecoveryActionStatisticInfo> map, String siteRecoveryType) {
        // A null map or a missing key yields a fresh, empty info, so the job info never holds null
        // for failover or failback.
        if (map == null) return new SiteRecoveryActionStatisticInfo();

        return map.getOrDefault(siteRecoveryType + CommonConstants.HvType.NONE.name(), new SiteRecoveryActionStatisticInfo());
    }

    private JobToDestinationInfo getJobToDestinationInfo() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobToDestinationInfo execute() {
                // Destination info is collected only for BACKUP and BACKUP_COPY jobs.
                List<Job.TYPE> jobTypes = Arrays.asList(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);
                return productUsageDao.collectJobToDestinationInfo(jobTypes);
            }
        });
    }

    private JobWithEnabledOptionInfo getJobWithEnabledOptionInfo() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobWithEnabledOptionInfo execute() {
                return productUsageDao.collectJobWithEnabledOptionInfo();
            }
        });
    }

    private int getNumberBackupObjectsWithImmutability() throws Exception {
        // The closure returns an Integer, which is unboxed to int on return.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public Integer execute() throws Exception {
                return productUsageDao.countBackupObjectsWithImmutableRps();
            }
        });
    }

    private JobStatisticInfo getBackupCopyToTapeJobStatisticInfo() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobStatisticInfo execute() {
                // The backup-copy-to-tape statistics are completed with their successful and
                // failed run lists inside the same read closure.
                JobStatisticInfo backupCopyToTape = productUsageDao.collectBackupCopyToTapeJobStatisticInfo();
                backupCopyToTape.setSuccessfulJobRuns(productUsageDao.collectSuccessfulBackupCopyToTapeJobRunInfo());
                backupCopyToTape.setFailedJobRuns(productUsageDao.collectFailedBackupCopyToTapeJobRunInfo());
                return backupCopyToTape;
            }
        });
    }

    private JobStatisticInfo getBackupCopyToTapeRecoveryJobStatisticInfo() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobStatisticInfo execute() {
                // Same assembly as the backup-copy-to-tape statistics, but for the tape recovery
                // job queries; the local keeps the name backupCopyToTape.
                JobStatisticInfo backupCopyToTape = productUsageDao.collectBackupCopyToTapeRecoveryJobStatisticInfo();
                backupCopyToTape.setSuccessfulJobRuns(productUsageDao.collectSuccessfulBackupCopyToTapeRecoveryJobRunInfo());
                backupCopyToTape.setFailedJobRuns(productUsageDao.collectFailedBackupCopyToTapeRecoveryJobRunInfo());
                return backupCopyToTape;
            }
        });
    }

}
