/*
 * Serves remote API calls for branding, timezones, system formats, auto-update support, external
 * database use, license details and resource usage. Every method except getImageByPath requires a
 * Spring Security permission. Each method delegates to one or more services and copies the result
 * field by field into an API DTO. Some license and image methods wrap any Throwable in
 * MspManagementException. getUsageInfo combines license info, usage, available resources and
 * backup storage, and adds a tri-state local-workload flag worked out from the MSP record.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;
import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.facade.LicensingDtoService;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.util.storage.core.StorageFolderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * {@link STPreLoadManagement} implementation.
 */
@Service
@RemotingApiAction(STPreLoadManagement.class)
public class STPreLoadFacade implements STPreLoadManagement {

   @Autowired
   private BrandingResolver brandingResolver;
   
   @Autowired
   private TimezoneManagementService timezoneManagementService;
   
   @Autowired
   private SystemFormatsResolver systemFormatsResolver;

   @Autowired
   private AutoUpdateService autoUpdateService;
   
   @Autowired
   private ExternalDatabaseService externalDatabaseService;
   
   @Autowired
   private LicensingService licensingService;

   @Autowired
   private MspService mspService;

   @Autowired
   private LicensingDtoService licensingDtoService;

   @Autowired
   private BackupService backupService;

   @Autowired
   private BrandingService brandingService;

   @Autowired
   private StorageFolderService storageFolderService;
   
   @RemotingApiMethod
   @Secured("PERMISSION_USER")
   public void ping() { }

   @RemotingApiMethod
   @Secured("PERMISSION_VIEW_BRANDING")
   public String getFullProductName() {
      return brandingResolver.getFullProductName(false);
   }
   
   /**
    * {@inheritDoc}
    */
   @RemotingApiMethod
   @Secured("PERMISSION_USER")
   @Override
   public String getRawTimezoneList() {
      return timezoneManagementService.getRawTimezoneList();
   }
   
   /**
    * {@inheritDoc}
    */
   @RemotingApiMethod
   @Secured("PERMISSION_USER")
   @Override
   public String getDefaultTimezone() {
      return timezoneManagementService.getDefaultTimezone();
   }
   
   @RemotingApiMethod
   @Secured("PERMISSION_USER")
   public SystemFormatsInfoDto getSystemFormatsInfo() {
      // Each format enum is mapped by DtoHelperService to the matching ApiConstants enum, while
      // the default timezone is copied unchanged.
      SystemFormatsInfo info = systemFormatsResolver.getSystemFormatsInfo();
      return new SystemFormatsInfoDto()
         .setClockFormat(DtoHelperService.convertTo(ApiConstants.CLOCK_FORMAT.class, info.getClockFormat()))
         .setDecimalSymbol(DtoHelperService.convertTo(ApiConstants.DECIMAL_SYMBOL.class, info.getDecimalSymbol()))
         .setLongDateFormat(DtoHelperService.convertTo(ApiConstants.LONG_DATE_FORMAT.class, info.getLongDateFormat()))
         .setShortDateFormat(DtoHelperService.convertTo(ApiConstants.SHORT_DATE_FORMAT.class, info.getShortDateFormat()))
         .setFirstDayOfWeek(DtoHelperService.convertTo(ApiConstants.FIRST_DAY_OF_WEEK.class, info.getFirstDayOfWeek()))
         .setDefaultTimezone(info.getDefaultTimezone());
   }

   /**
    * {@inheritDoc}
    */
   @RemotingApiMethod
   @Override
   @Secured({"PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE"})
   public boolean isSupportCurrentOS() {
      return autoUpdateService.isSupportCurrentOS();
   }

   /**
    * {@inheritDoc}
    */
   @RemotingApiMethod
   @Override
   @Secured({"PERMISSION_VIEW_EXTERNAL_DATABASE"})
   public boolean isUseExternalDatabase() {
      return externalDatabaseService.isExternalDatabaseUsed();
   }

   @RemotingApiMethod
   @Secured({"PERMISSION_VIEW_LICENSE"})
   public SecondLicenseInfoDto getSecondLicenseInfo() throws MspManagementException {
      try {
         LicenseInfoResponse info = licensingService.getSecondLicenseInfo();
         // If no second license info is available, the result is null rather than an empty DTO.
         if (info == null) return null;
         return
            new SecondLicenseInfoDto()
              .setInstalled(info.isInstalled())
              .setHasExpiration(info.isHasExpiration())
              .setExpiresIn(info.getExpiresIn())
              .setHasMaintenanceEnd(info.isHasMaintenanceEnd())
              .setMaintenanceEndsIn(info.getMaintenanceEndsIn())
              .setMaintenanceEndDate(info.getMaintenanceEndDate())
              .setLimitedMode(info.isLimitedMode())
              .setPerpetualWithSubscriptionLimitedMode(info.isPerpetualWithSubscriptionLimitedMode());
      } catch(Throwable ex) {
         throw new MspManagementException(ex);
      }
   }

   @RemotingApiMethod
   @Secured({"PERMISSION_VIEW_LICENSE"})
   public ResourceUsageSummaryInfo getResourceUsageSummary(String remoteTenantUuid) {
      ResourceUsageSummaryResponse summary = licensingService.getResourceUsageSummary(remoteTenantUuid);
      return new ResourceUsageSummaryInfo()
         .setVms(summary.getVms())
         .setSockets(summary.getSockets())
         .setEc2Instances(summary.getEc2Instances())
         .setPhysicalServers(summary.getPhysicalServers())
         .setPhysicalWorkstations(summary.getPhysicalWorkstations())
         .setOffice365Users(summary.getOffice365Users())
         .setOracleDatabases(summary.getOracleDatabases())
         .setTotalNasSize(summary.getTotalNasSize())
         .setTotalNasSizeSubscription(summary.getTotalNasSizeSubscription())
         .setNasSizeSubscriptionLimit(summary.getNasSizeSubscriptionLimit())
         .setVmsForRtr(summary.getVmsForRtr())
         .setSocketsForRtr(summary.getSocketsForRtr());
   }

   @RemotingApiMethod
   @Secured({"PERMISSION_VIEW_LICENSE"})
   public RemoteTenantUsageDto getUsageInfo() throws MspManagementException {
      try {
         // License info and the null-tenant usage summary together build the license DTO, while
         // the available resources are copied separately below.
         LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
         ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary(null);
         ResourceUsageSummaryResponse availableResource = licensingService.getAvailableResource();
         LicenseInfoDto licenseInfoDto = licensingDtoService.toDto(licenseInfo, usageInfo);

         // Backup storage usage and allocation come from the backup service and are added to the
         // DTO with the license DTO and the local-workload flag.
         CollectTenantUsageBackupRepositoriesResponse backupUsage = backupService.collectRemoteTenantUsageStatistic();
         RemoteTenantUsageDto remoteTenantUsageDto = new RemoteTenantUsageDto().setLicenseInfoDto(licenseInfoDto)
                 .setLocalWorkloadLicense(resolveLocalWorkloadLicense())
                 .setUsedBackupStorage(backupUsage.getUsedBackupStorage())
                 .setAllocatedBackupStorage(backupUsage.getAllocatedBackupStorage());
         // Available counts are filled into the DTO that was built, after the usage and storage
         // fields.
         convertAvailableLicense(remoteTenantUsageDto, availableResource);
         return remoteTenantUsageDto;

      } catch (Throwable t) {
         // Any failure in the steps above, including resolving the workload flag, comes out as
         // MspManagementException with no partial DTO returned.
         throw new MspManagementException(t);
      }
   }

   @RemotingApiMethod
   public byte[] getImageByPath(final String path) throws MspManagementException {
      try {
         // Any Throwable from the branding service is wrapped in MspManagementException.
         return brandingService.getImageByPath(path);
      } catch (Throwable t) {
         throw new MspManagementException(t);
      }
   }

   /**
    * Copies each available-resource count into its matching Available field, such as VMs into
    * setAvailableVMs. Unlike the usage summary, no NAS subscription limit is copied.
    */
   private void convertAvailableLicense(RemoteTenantUsageDto usageInfo, ResourceUsageSummaryResponse availableResource) {
      usageInfo.setAvailableSockets(availableResource.getSockets())
              .setAvailableVMs(availableResource.getVms())
              .setAvailableSocketsForRtr(availableResource.getSocketsForRtr())
              .setAvailableVMsForRtr(availableResource.getVmsForRtr())
              .setAvailableEc2Instances(availableResource.getEc2Instances())
              .setAvailablePhysicalServers(availableResource.getPhysicalServers())
              .setAvailablePhysicalWorkstations(availableResource.getPhysicalWorkstations())
              .setAvailableOffice365Users(availableResource.getOffice365Users())
              .setAvailableOracleDatabases(availableResource.getOracleDatabases())
              .setAvailableTotalNasSize(availableResource.getTotalNasSize())
              .setAvailableTotalNasSizeSubscription(availableResource.getTotalNasSizeSubscription());
   }

   /**
    * Returns a tri-state flag. With an MSP-allocated license it compares the local license used
    * before the MSP with the allocated one. With no allocation and a TRIAL license it returns
    * null. Otherwise it returns whether the current license is a workload license.
    */
   private Boolean resolveLocalWorkloadLicense() throws Exception {
      MSPInfo msp = mspService.getMSP();
      // Example: an MSP record with a null allocated-license UUID falls through to the trial
      // check, just as when there is no MSP record.
      if (msp != null && msp.getMspAllocatedLicenseUuid() != null) {
         return licensingService.isPreviousLocalLicenseWorkload(msp.getLocalLicenseUuidBeforeMsp(), msp.getMspAllocatedLicenseUuid());
      } else if (licensingService.getLicenseInfo().getType() == LicensingConstants.TYPE.TRIAL) {
         return null;
      } else {
         return licensingService.isWorkloadLicense();
      }
   }
}
