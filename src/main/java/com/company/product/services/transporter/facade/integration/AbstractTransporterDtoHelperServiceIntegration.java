/*
 * Converts a transporter host model into its API DTO. toDto first lets createAndFillConcreteInfo
 * create the DTO and add one section per hypervisor deployment type. fillGenericInfo then copies
 * the shared fields, runtime capabilities and alert, and adds values fetched from injected
 * services: lock state, repository and discovery item assignments, tenant data and current load.
 * The injected services are the only state, so each conversion reads from several services and
 * reflects their data at call time.
 */
package com.company.product.services.transporter.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.proxmox.transporter.dto.ProxmoxDeploymentInfoDto;
import com.company.product.api.hypervisors.vme.transporter.dto.VmeDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.hypervisors.vme.transporter.core.model.VmeDeploymentInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractTransporterDtoHelperServiceIntegration implements TransporterDtoHelperServiceIntegration {
	@Autowired
	private LockService lockService;
	@Autowired
	private BackupRepositoryService backupRepositoryService;
	@Autowired
	private TransporterService transporterService;
	/**
	 * Protected so subclasses can use it; here it is handed to the host to resolve the proxy
	 * transporter in isAddedViaDirectConnect.
	 */
	@Autowired
	protected GenericResolver gr;
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	@Autowired
	private DtoHelperService dtoHelperService;

	@Autowired
	private SystemFormatsResolver systemFormatsResolver;

	@Override
	public TransporterHostDto toDto(TransporterHost th) throws Exception {
		// Order matters: the concrete step creates the DTO instance and fillGenericInfo then
		// writes onto it, so an override of createAndFillConcreteInfo must return a non-null DTO.
		TransporterHostDto dto = createAndFillConcreteInfo(th);
		fillGenericInfo(th, dto);

		return dto;
	}

	/**
	 * Protected so subclasses can replace or extend the per-hypervisor part. Each section is
	 * checked independently, so a host may get several sections or none.
	 */
	protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {
		TransporterHostDto dto = new TransporterHostDto();
		HypervDeploymentInfo hypervDeploymentInfo = th.getHypervDeploymentInfo();
		// Filled only when the info exists and has at least one host; only the first host is used,
		// so with hosts A and B the DTO shows A's name and vid.
		if(hypervDeploymentInfo != null && CollectionUtils.isNotEmpty(hypervDeploymentInfo.getHypervHosts())){
			HypervDeploymentInfoDto hypervDeploymentInfoDto = new HypervDeploymentInfoDto();
			List<HypervHost> hypervHosts = hypervDeploymentInfo.getHypervHosts();
			hypervDeploymentInfoDto.setHypervHostname(hypervHosts.get(0).getName()).setHypervHostVid(InventoryTypeService.toVid(hypervHosts.get(0)));
			dto.setHypervDeploymentInfo(hypervDeploymentInfoDto);
		}

		PhysicalDeploymentInfo physicalDeploymentInfo = th.getPhysicalDeploymentInfo();
		// Physical deployments hold a single machine rather than a list, so only a null check is
		// needed.
		if(physicalDeploymentInfo != null && physicalDeploymentInfo.getPhysicalMachine() != null){
			PhysicalDeploymentInfoDto physicalDeploymentInfoDto = new PhysicalDeploymentInfoDto();
			physicalDeploymentInfoDto.setPhysicalMachineName(physicalDeploymentInfo.getPhysicalMachine().getName()).setPhysicalMachineVid(InventoryTypeService.toVid(physicalDeploymentInfo.getPhysicalMachine()));
			dto.setPhysicalDeploymentInfo(physicalDeploymentInfoDto);
		}

		OracleRmanDeploymentInfo oracleRmanDeploymentInfo = th.getOracleRmanDeploymentInfo();
		// Only the name of the first discovery item is copied; unlike the other sections, no vid
		// is set.
		if(oracleRmanDeploymentInfo != null && CollectionUtils.isNotEmpty(oracleRmanDeploymentInfo.getDiscoveryItems())){
			OracleRmanDeploymentInfoDto oracleRmanDeploymentInfoDto = new OracleRmanDeploymentInfoDto();
			oracleRmanDeploymentInfoDto.setOracleRmanDatabaseName(oracleRmanDeploymentInfo.getDiscoveryItems().get(0).getName());
			dto.setOracleRmanDeploymentInfo(oracleRmanDeploymentInfoDto);
		}

		ProxmoxDeploymentInfo proxmoxDeploymentInfo = th.getProxmoxDeploymentInfo();
		// Same first-entry rule as Hyper-V, written as one chained builder expression; the VME
		// section below follows it too.
		if(proxmoxDeploymentInfo != null && CollectionUtils.isNotEmpty(proxmoxDeploymentInfo.getProxmoxHosts())){
			ProxmoxDeploymentInfoDto proxmoxDeploymentInfoDto = new ProxmoxDeploymentInfoDto().
					setProxmoxHostname(proxmoxDeploymentInfo.getProxmoxHosts().get(0).getName()).
					setProxmoxHostVid(InventoryTypeService.toVid(proxmoxDeploymentInfo.getProxmoxHosts().get(0)));
			dto.setProxmoxDeploymentInfo(proxmoxDeploymentInfoDto);
		}

		VmeDeploymentInfo vmeDeploymentInfo = th.getVmeDeploymentInfo();
		if(vmeDeploymentInfo != null && CollectionUtils.isNotEmpty(vmeDeploymentInfo.getVmeHosts())){
			VmeDeploymentInfoDto vmeDeploymentInfoDto = new VmeDeploymentInfoDto().
					setVmeHostname(vmeDeploymentInfo.getVmeHosts().get(0).getName()).
					setVmeHostVid(InventoryTypeService.toVid(vmeDeploymentInfo.getVmeHosts().get(0)));
			dto.setVmeDeploymentInfo(vmeDeploymentInfoDto);
		}

		return dto;
	}

	/**
	 * Assumes th.getStateInfo() and its change status are non-null, since both are dereferenced
	 * without checks; any exception from the services called here propagates out of toDto.
	 */
	private void fillGenericInfo(TransporterHost th, TransporterHostDto dto) throws RepositoryServiceException, HypervisorDiscoveryServiceException {
		// Several values are derived rather than copied. The timezone falls back to the service
		// default when unset, though the expiry check gets the raw value. wasDiscoveredOnce is
		// true only when neither create nor deploy is pending, so create false and deploy true
		// gives false. A null proxy flag becomes false. With no pool the name is an empty string
		// while the id stays null.
		dto.setId(th.getId())
				.setVid(InventoryTypeService.toVid(th))
				.setMasterTenantVid(th.getMasterTenantVid())
				.setName(th.getName())
				.setType(DtoHelperService.convertTo(TransporterHostDto.TYPE.class, th.getType()))
				.setLoggingLevel(DtoHelperService.convertTo(TransporterHostDto.LOGGING_LEVEL.class, th.getLoggingLevel()))
				.setDisableDebugLoggingDate(th.getDisableDebugLoggingDate())
				.setDisableDebugLoggingDateStartTime(th.getDisableDebugLoggingDateStartTime())
				.setIsExpiredDebugLoggingDate(transporterService.isExpiredDebugLogging(th.getDisableDebugLoggingDate(), th.getDisableDebugLoggingDateStartTime(), th.getDisableDebugLoggingDateTimezone()))
				.setDisableDebugLoggingDateTimezone(th.getDisableDebugLoggingDateTimezone() != null ? th.getDisableDebugLoggingDateTimezone() : transporterService.getDefaultDisableDebugLoggingTimezone())
				.setLocal(th.getLocal())
				.setHost(th.getHost())
				.setPort(th.getPort())
				.setPublicIp(th.getPublicIp())
				.setPublicPort(th.getPublicPort())
				.setDataPortRangeStart(th.getDataPortRangeStart())
				.setDataPortRangeEnd(th.getDataPortRangeEnd())
				.setLoadFactor(th.getLoadFactor())
				.setAdditionalLoadFactor(th.getAdditionalLoadFactor())
				.setDescription(th.getDescription())
				.setPreventModification(th.getPreventModification())
				.setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()))
				.setStatus(DtoHelperService.convertTo(TransporterHostDto.STATUS.class, th.getStateInfo().getStatus()))
				.setChangeStatus(DtoHelperService.convertTo(TransporterHostDto.CHANGE_STATUS.class, th.getStateInfo().getChangeStatus()))
				.setOutOfDate(th.getIsOutOfDate())
				.setWasEdited(th.getStateInfo().getChangeStatus().changeIsPending())
				.setWasDiscoveredOnce(!th.getStateInfo().getChangeStatus().createIsPending() && !th.getStateInfo().getChangeStatus().deployIsPending())
				.setWasDeployed(th.getStateInfo().getChangeStatus().deployIsPending())
				.setWasAutoPoweredOff(th.getStateInfo().getWasAutoPoweredOff())
				.setProgress(th.getStateInfo().getProgress())
				.setProxyTransporter(th.getIsProxyTransporter() != null ? th.getIsProxyTransporter() : false)
				.setDirectConnectType(DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_TYPE.class, th.getDirectConnectType()))
				.setDirectConnectStatus(DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_STATUS.class, th.getDirectConnectStatus()))
				.setAddedViaDirectConnect(isAddedViaDirectConnect(th))
				.setTransporterPoolName(th.getTransporterPool() == null ? "" : th.getTransporterPool().getName())
				.setTransporterPoolId(th.getTransporterPool() == null ? null : th.getTransporterPool().getId())
				.setAllowVmwarevSphereCapability(th.getAllowVmwarevSphereCapability())
				.setAllowRepositoryManagementCapability(th.getAllowRepositoryManagementCapability())
				.setVmVid(th.getVmVid())
				.setCredentialVid(th.getCredentialVid());

		// Without runtime info the version, certificate, key and every capability flag stay at the
		// DTO's defaults.
		RuntimeInfo runtimeInfo = th.getRuntimeInfo();
		if (runtimeInfo != null) {
			dto.setVersion(runtimeInfo.getVersion())
					.setFingerprint(runtimeInfo.getFingerprint())
					.setCertificate(DtoHelperService.convertTo(TransporterHostDto.CERTIFICATE_STATUS.class, runtimeInfo.getCertificate()))
					.setNotBefore(runtimeInfo.getNotBefore())
					.setNotAfter(runtimeInfo.getNotAfter())
					.setOs(runtimeInfo.getOs())
					.setVmwarevSphereSupport(runtimeInfo.isVmwarevSphereSupport())
					.setMsHypervSupport(runtimeInfo.isMsHypervSupport())
					.setNutanixSupport(runtimeInfo.isNutanixSupport())
					.setAwsEc2Support(runtimeInfo.isAwsEc2Support())
					.setRepositoryManagementSupport(runtimeInfo.isRepositoryManagementSupport())
					.setCifsShareSupport(runtimeInfo.isCifsShareSupport())
					.setNfsShareSupport(runtimeInfo.isNfsShareSupport())
					.setAwsS3Support(runtimeInfo.isAwsS3Support())
					.setHpeStoreOnceCatalystSupport(runtimeInfo.isHpeStoreOnceCatalystSupport())
					.setRepositoryEncryptionSupport(runtimeInfo.isRepositoryEncryptionSupport())
					.setWindowsGuestsRecoverySupport(runtimeInfo.isWindowsGuestsRecoverySupport())
					.setLinuxGuestsRecoverySupport(runtimeInfo.isLinuxGuestsRecoverySupport())
					.setAixGuestsRecoverySupport(runtimeInfo.isAixGuestsRecoverySupport())
					.setFlashVmBootSupport(runtimeInfo.isFlashVmBootSupport())
					.setSaaSRepositorySupport(runtimeInfo.isSaaSRepositorySupport())
					.setOlrSupport(runtimeInfo.isOlrSupport())
					.setAzureBlobSupport(runtimeInfo.isAzureBlobSupport())
					.setPreSharedKey(runtimeInfo.getKey())
					.setDirectConnectSupport(runtimeInfo.isDirectConnectSupport())
					.setFreeBsd(runtimeInfo.isFreeBsd())
					.setExecuteCommandSupport(runtimeInfo.isExecuteCommandSupport())
					.setJournalServiceVersion(runtimeInfo.getJournalServiceVersion())
					.setJournalServiceSupport(runtimeInfo.isJournalServiceSupport())
					.setTapeManagementSupport(runtimeInfo.isTapeManagementSupport())
					.setSupportsBottleneckDetection(runtimeInfo.isSupportsBottleneckDetection());

		}
		// Alert fields are set only when an alert exists; otherwise they remain unset.
		Alert alert = th.getStateInfo().getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
					.setAlertTitle(th.getStateInfo().getAlert().getTitle())
					.setAlertDescription(th.getStateInfo().getAlert().getDescription());
		}

		// The locked status is dereferenced directly, so the lock service must return an object
		// even for an unlocked host.
		LockedStatus lockedStatus = lockService.getLockedStatus(th);
		lockedStatus.getLockReasons();
		dto.setLockedShared(lockedStatus.isShared())
				.setLockedExclusive(lockedStatus.isExclusive())
				.setLockReasons(dtoHelperService.getLockReasons(lockedStatus));

		// Counts become flags: 0 assigned repositories gives false and 3 gives true; the discovery
		// and NAS flags below use the same greater-than-zero rule.
		int assignedRepositoryCount = backupRepositoryService.getAssignedRepositoryCount(th);
		dto.setHasAssignedBackupRepositories(assignedRepositoryCount > 0);
		dto.setHasAssignedDiscoveryItems(hypervisorDiscoveryService.getDiscoveryItemsViaProxyTransporterCount(th) > 0);
		// This flag takes the size of the returned list, so the service must return a list, not
		// null.
		dto.setHasAssignedNasDiscoveryItems(hypervisorDiscoveryService.getDiscoveryItemsUsingTransporter(th).size() > 0);
		// Tenant data is filled only when isMasterTenantEnabled and isMasterTenant both return
		// true, and th.getTenants() must then be non-null. For a host with two tenants the result
		// is a count of 2 and their two vids, in the order getTenants returns them.
		if (MultitenancyInfoService.isMasterTenantEnabled() && MultitenancyInfoService.isMasterTenant()) {
			dto.setTenantCount(th.getTenants().size());
			dto.setAssignedTenantVids(th.getTenants().stream().map(tenant -> InventoryTypeService.toVid(tenant)).collect(Collectors.toList()));
		}

		// Load stats are queried last, and the response is used without a null check.
		TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
		dto.setCurrentTotalLoad(response.getCurrentLoad());
	}

	/**
	 * True only when the proxy resolved from the deployment info exists, has an id, and that id
	 * differs from the host's own: proxy 7 for host 12 gives true, and proxy 7 for host 7 gives
	 * false. Any exception while resolving yields false, so this flag never stops the DTO from
	 * being built.
	 */
	private Boolean isAddedViaDirectConnect(TransporterHost th) {
		try {
			TransporterHost proxy = th.getProxyTransporterFromDeploymentInfo(gr);
			return proxy != null && proxy.getId() != null && !proxy.getId().equals(th.getId());
		} catch (Exception e) {
			return false;
		}
	}
}
