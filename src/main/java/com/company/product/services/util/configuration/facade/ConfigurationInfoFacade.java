package com.company.product.services.util.configuration.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.dto.DiscoveryItemInfoDto;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.configuration.dto.ProductVersionResponseDto;
import com.company.product.api.services.configuration.dto.RepositoryInfoDto;
import com.company.product.api.services.configuration.dto.TransporterInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.DiscoveryItemInfoResponse;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.configuration.call.RepositoryInfoResponse;
import com.company.product.services.util.configuration.call.TransporterInfoResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.layout.ApplicationOsInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade for what the product is configured with and which instance it is. An MSP reads
 * both from a remote tenant to build the tenant's pages, and the local page reads the
 * configuration directly.
 */
@Service
@RemotingApiAction(ConfigurationInfoManagement.class)
public class ConfigurationInfoFacade implements ConfigurationInfoManagement {

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    /**
     * The configuration is collected at most every 10 seconds by the service. The saasDeprecated
     * flag is left for the page to set from its own setting.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_USER")
    public ProductConfigurationResponseDto getProductConfiguration() {
        ProductConfigurationResponse response = configurationInfoService.getProductConfiguration();
        return new ProductConfigurationResponseDto()
                .setAnyHypervisorConfigured(response.isAnyHypervisorConfigured())
                .setBackupServiceConfigured(response.isBackupServiceConfigured())
                .setAnyValidTransporter(response.isAnyValidTransporter())
                .setBackups(response.isBackups())
                .setJobs(response.isJobs())
                .setTapeDevices(response.isTapeDevices())
                .setMandatoryConfigured(response.areMandatoryConfigured())
                .setTransporterInfos(toTransporterDtos(response.getTransporterInfos()))
                .setDiscoveryItemInfos(toDiscoveryItemDtos(response.getDiscoveryItemInfos()))
                .setRepositoryInfos(toRepositoryDtos(response.getRepositoryInfos()));
    }

    /**
     * The build information and operating system of this instance, which replace the MSP's own
     * in the pages of a remote tenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_USER")
    public ProductInstanceInfoDto getInstanceInfo() {
        ProductVersion version = VersionService.getProductVersion();
        ProductVersionResponseDto versionDto = new ProductVersionResponseDto();
        versionDto.setProductName(version.getProductName());
        versionDto.setVersion(version.getVersion());
        versionDto.setShortVersion(version.getShortVersion());
        versionDto.setBuild(version.getBuild());
        versionDto.setCopyright(version.getCopyright());
        versionDto.setWebsiteUrl(version.getWebsiteUrl());
        versionDto.setSalesEmail(version.getSalesEmail());
        versionDto.setSupportEmail(version.getSupportEmail());
        versionDto.setProductSupportPackageUploadUrl(version.getProductSupportPackageUploadUrl());
        versionDto.setCompany(version.getCompany());
        versionDto.setUpdateCheckUrl(version.getUpdateCheckUrl());
        versionDto.setHelpCenterUrl(version.getHelpCenterUrl());
        versionDto.setKnowledgeBaseUrl(version.getKnowledgeBaseUrl());
        versionDto.setSupportChatUrl(version.getSupportChatUrl());

        ProductInstanceInfoDto instanceInfo = new ProductInstanceInfoDto();
        instanceInfo.setProductVersion(versionDto);
        instanceInfo.setApplicationOs(new ApplicationOsInfo());
        return instanceInfo;
    }

    private static Collection<TransporterInfoDto> toTransporterDtos(Collection<TransporterInfoResponse> infos) {
        if (infos == null) {
            return null;
        }
        Collection<TransporterInfoDto> dtos = new ArrayList<>(infos.size());
        for (TransporterInfoResponse info : infos) {
            dtos.add(new TransporterInfoDto()
                    .setType(info.getType() == null ? null : info.getType().name())
                    .setValid(info.isValid())
                    .setVmwarevSphereSupport(info.isVmwarevSphereSupport())
                    .setVmwarevSpherePre55Support(info.isVmwarevSpherePre55Support())
                    .setAwsEc2Support(info.isAwsEc2Support())
                    .setMsHypervSupport(info.isMsHypervSupport())
                    .setNutanixSupport(info.isNutanixSupport())
                    .setRepositoryManagementSupport(info.isRepositoryManagementSupport())
                    .setRepositoryEncryptionSupport(info.isRepositoryEncryptionSupport())
                    .setCifsShareSupport(info.isCifsShareSupport())
                    .setNfsShareSupport(info.isNfsShareSupport())
                    .setAwsS3Support(info.isAwsS3Support())
                    .setHpeStoreOnceCatalystSupport(info.isHpeStoreOnceCatalystSupport())
                    .setFlashVmBootSupport(info.isFlashVmBootSupport())
                    .setLinuxGuestsRecoverySupport(info.isLinuxGuestsRecoverySupport())
                    .setAixGuestsRecoverySupport(info.isAixGuestsRecoverySupport())
                    .setWindowsGuestsRecoverySupport(info.isWindowsGuestsRecoverySupport())
                    .setSaaSRepositorySupport(info.isSaaSRepositorySupport())
                    .setOlrSupport(info.isOlrSupport())
                    .setAzureBlobSupport(info.isAzureBlobupport())
                    .setDirectConnectSupport(info.isDirectConnectSupport())
                    .setAllowRepositoryManagementCapability(info.isAllowRepositoryManagementCapability())
                    .setAllowVmwarevSphereCapability(info.isAllowVmwarevSphereCapability())
                    .setTapeManagementSupport(info.isTapeManagementSupport())
                    .setSupportsBottleneckDetection(info.isSupportsBottleneckDetection()));
        }
        return dtos;
    }

    private static Collection<DiscoveryItemInfoDto> toDiscoveryItemDtos(Collection<DiscoveryItemInfoResponse> infos) {
        if (infos == null) {
            return null;
        }
        Collection<DiscoveryItemInfoDto> dtos = new ArrayList<>(infos.size());
        for (DiscoveryItemInfoResponse info : infos) {
            dtos.add(new DiscoveryItemInfoDto()
                    .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, info.getHvType()))
                    .setDiscoveryItemCount(info.getDiscoveryItemCount())
                    .setBackupCount(info.getBackupCount())
                    .setJobCount(toJobCountDto(info.getJobCount()))
                    .setReplicaCount(info.getReplicaCount())
                    .setRealtimeReplicaCount(info.getRealtimeReplicaCount())
                    .setClusterCount(info.getClusterCount())
                    .setNonAixInventoryCount(info.getNonAixInventoryCount()));
        }
        return dtos;
    }

    /**
     * Job types share their constant names with the API's job types.
     */
    private static Map<ApiConstants.JOB_TYPE, Integer> toJobCountDto(Map<Job.TYPE, Integer> jobCount) {
        if (jobCount == null) {
            return null;
        }
        Map<ApiConstants.JOB_TYPE, Integer> dto = new EnumMap<>(ApiConstants.JOB_TYPE.class);
        for (Map.Entry<Job.TYPE, Integer> entry : jobCount.entrySet()) {
            dto.put(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, entry.getKey()), entry.getValue());
        }
        return dto;
    }

    private static Collection<RepositoryInfoDto> toRepositoryDtos(Collection<RepositoryInfoResponse> infos) {
        if (infos == null) {
            return null;
        }
        Collection<RepositoryInfoDto> dtos = new ArrayList<>(infos.size());
        for (RepositoryInfoResponse info : infos) {
            dtos.add(new RepositoryInfoDto()
                    .setDataStorageType(DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, info.getDataStorageType()))
                    .setGeneric(info.isGeneric())
                    .setSaas(info.isSaas())
                    .setSupportFederatedRepo(info.isSupportFederatedRepo()));
        }
        return dtos;
    }
}
