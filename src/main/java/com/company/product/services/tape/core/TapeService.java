/*
 * Coordinates tape drives, tape libraries and cartridges for each tenant: the tenant lifecycle
 * hooks fan out to the drive, library and cartridge services, and periodic discovery starts
 * asynchronous drive and library discovery. The enable hook creates a universal plugin and keeps
 * its tape service in a tenant-local holder, and every physical device listing goes through that
 * plugin, so listing depends on the enable hook having run for the current tenant. Plugin listings
 * are turned into sorted DTOs, which the refresh checks compare against the stored library and
 * drive configuration. The remaining methods look up devices and cartridge locations through the
 * generic resolver, turn lock state into localized reasons, and map devices and containers to
 * localized type labels.
 */
package com.company.product.services.tape.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ListPhysicalTapeDevicesInfoResponse;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryDriveInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryPluginService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TapeService {
	
	/**
	 * Log channel for tape operations; it is also the channel that receives plugin request,
	 * response and failure messages and errors from the refresh checks.
	 */
	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	/**
	 * Second log channel; it is only handed to the plugin's log service together with the tape
	 * channel, never written to directly here.
	 */
	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	/**
	 * Resolver used for every entity load, reattach, query and save in this class.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	private PluginService pluginService;

	@Qualifier("SettingsService")
	@Autowired
	public SettingsService settingsService;
	
	@Autowired
	private TapeDriveService tapeDriveService;
	
	@Autowired
	private TapeLibraryService tapeLibraryService;
	
	/**
	 * Does the snapshot, inspect and apply steps of a library configuration refresh in
	 * isConfigChangedOnRefresh.
	 */
	@Autowired
	private TapeLibraryRefreshConfigurationService tapeLibraryRefreshConfigurationService;

	/**
	 * Its removeService is called after a library configuration refresh has been applied.
	 */
	@Autowired
	private TapeLibraryPluginService tapeLibraryPluginService;
	
	@Autowired
	public IntegrationLocatorService integrationLocatorService;
	
	@Autowired
	protected LockService lockService;
	
	@Autowired
	protected TapeCartridgeService tapeCartridgeService;
	
	/**
	 * Holds the plugin tape service per tenant: set by processOnTenantEnable, read by
	 * getPluginTapeService, removed by processOnTenantDisable.
	 */
	private final TenantLocal<com.company.product.api.plugin.features.tape.TapeService> pluginTapeService = new TenantLocal<com.company.product.api.plugin.features.tape.TapeService>();
	
	/**
	 * Builds a plugin log service over both alerters, creates a universal plugin instance with it
	 * and stores the plugin's tape service for the current tenant. Any failure, including the cast
	 * to UniversalPlugin, is wrapped in TapeServiceException.
	 */
	public void processOnTenantEnable(TenantLifecycleRequest request) throws TapeServiceException {
		try {
			PluginLogServiceImpl  pluginLogService=new PluginLogServiceImpl (alerter, alerterDump);
			UniversalPlugin plugin = (UniversalPlugin)pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
			pluginTapeService.set(plugin.getTapeService());
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}	
	}

	/**
	 * Runs the drive, slot and cartridge resolution steps and then reattaches drives before
	 * libraries, in this fixed order. The first step that throws stops the remaining steps, and
	 * its Throwable is wrapped in TapeServiceException.
	 */
	public void processOnTenantAfterEnable(TenantLifecycleRequest request) throws TapeServiceException {
		try {
			tapeLibraryService.resolveDrivesOnTenantAfterEnable();
			tapeLibraryService.resolveSlotsOnTenantAfterEnable();
			tapeCartridgeService.resolveNonDeviceRef();
			tapeCartridgeService.resolveCartridgeByOperationWasBroken();
			tapeCartridgeService.resolveUnclearedAlarms();
			tapeCartridgeService.resolveOverwritableDate();
			tapeDriveService.reattachTapeDrives(request.getReason());
			tapeLibraryService.reattachTapeLibraries(request.getReason());
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * Lets the drive and library services handle the disable first, resolves cartridge references
	 * and alarms, and only then drops the tenant's plugin tape service. If an earlier step throws,
	 * the plugin service is not removed.
	 */
	public void processOnTenantDisable(TenantLifecycleRequest request) throws TapeServiceException {
		try {
			tapeDriveService.processOnTenantDisable(request);
			tapeLibraryService.processOnTenantDisable(request);
			tapeCartridgeService.resolveNonDeviceRef();
			tapeCartridgeService.resolveUnclearedAlarms();
			pluginTapeService.remove();
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	public void processOnTenantAfterDisable(TenantLifecycleRequest request) throws TapeServiceException {
		try {
			tapeDriveService.processOnTenantAfterDisable(request);
			tapeLibraryService.processOnTenantAfterDisable(request);
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	public void processOnTenantRemove(TenantRemoveLifecycleRequest request) throws TapeServiceException {
		try {
			tapeDriveService.processOnTenantRemove(request);
			tapeLibraryService.processOnTenantRemove(request);
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request) throws TapeServiceException {
		try {
			tapeDriveService.processOnTenantAfterRemove(request);
			tapeLibraryService.processOnTenantAfterRemove(request);
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * Returns whatever the tenant-local holder has for the current tenant; every plugin device
	 * listing below goes through this method.
	 */
	public com.company.product.api.plugin.features.tape.TapeService getPluginTapeService() {
		return pluginTapeService.get();
	}
	
	/**
	 * Drive discovery is requested before library discovery; both requests are asynchronous and
	 * marked as system-initiated, and only the library request is flagged as scheduled with the
	 * AUTO discovery type. If the drive request throws, library discovery is not requested.
	 */
	public void runPeriodicDiscovery() throws TapeServiceException {
		try {
			DiscoverAllTapeDriveRequest requestDrive = new DiscoverAllTapeDriveRequest();
			requestDrive
					.setAsync(true)
					.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
			tapeDriveService.discoverAll(requestDrive);
			
			DiscoverAllTapeLibraryRequest requestLibrary = new DiscoverAllTapeLibraryRequest();
			requestLibrary
					.setScheduled(true)
					.setType(DiscoverTapeLibraryRequest.TYPE.AUTO)
					.setAsync(true)
					.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
			tapeLibraryService.discoverAll(requestLibrary);
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * Plain listing without a device, so the request built by the two-argument overload has rescan
	 * set to false.
	 */
	private ListDevicesResponse getAllPhysicalTapeDevices(Long transporterId) throws Exception {
		return getAllPhysicalTapeDevices(transporterId, null);
	}

	/**
	 * Loads the transporter host and, if its state is inaccessible, returns a response with null
	 * drives and null libraries without contacting the plugin, which the callers turn into empty
	 * lists. Otherwise it asks the plugin to list devices, requesting a rescan only when a device
	 * is passed.
	 */
	private ListDevicesResponse getAllPhysicalTapeDevices(Long transporterId, TapeDevice tapeDevice)
			throws Exception {
		TransporterHost transporterHost = gr.get(TransporterHost.class, transporterId);
		if (transporterHost.getState().isInaccessible()) {
			return new ListDevicesResponse(null, null);
		}
		TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginType(gr, transporterHost);
		ListDevicesRequest request = new ListDevicesRequest();
		request.setHostInfo(pluginTransporter);
		request.setRescan(tapeDevice != null);

		// The request, the response and any failure are logged, so a listing can be traced from
		// the tape log.
		alerter.l7info("services.tape.device.list.device.request", new Object[] { StringUtils.toString(request) });
		try {
			ListDevicesResponse response = getPluginTapeService().listDevices(request);
			alerter.l7info("services.tape.device.list.device.response",
					new Object[] { StringUtils.toString(response) });
			return response;
		} catch (TapeException | RuntimeException | Error t) {
			alerter.l7info("services.tape.device.list.device.failed", new Object[] { Utils.getDescription(t) });
			alerter.error(t);
			throw t;
		}
	}
	
	/**
	 * Returns only standalone drives mapped through toDto, in plugin order without sorting; an
	 * inaccessible host or an empty drive list gives an empty list.
	 */
	public List<PhysicalTapeStandaloneDriveInfoDto> listPhysicalTapeStandaloneDrives(Long transporterId) throws TapeServiceException {
		try {
			ListDevicesResponse response = getAllPhysicalTapeDevices(transporterId);
			if (response == null || CollectionUtils.isNullOrEmpty(response.getDrives())) {
				return Collections.emptyList();
			}

			return response.getDrives().stream().map(this::toDto).collect(Collectors.toList());

		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}

	}

	/**
	 * The cast selects the two-argument overload with no device, so no rescan is requested, and a
	 * TapeException from it is wrapped here instead of passed on.
	 */
	public ListPhysicalTapeDevicesInfoResponse listPhysicalTapeDevices(Long transporterId)
			throws TapeServiceException {
		try {
			return listPhysicalTapeDevices(transporterId, (TapeDevice) null);
		} catch (TapeException e) {
			throw new TapeServiceException(e);
		}
	}

	/**
	 * Passing a device asks the plugin for a rescan. Standalone drives are sorted by path,
	 * changers keep plugin order, and each changer's drives are sorted by path. Unlike the
	 * single-argument form, a TapeException passes through unchanged so callers can check its
	 * reason; any other Throwable is wrapped in TapeServiceException.
	 */
	public ListPhysicalTapeDevicesInfoResponse listPhysicalTapeDevices(Long transporterId, TapeDevice tapeDevice)
			throws TapeServiceException, TapeException {
		try {
			ListDevicesResponse response = getAllPhysicalTapeDevices(transporterId, tapeDevice);
			if (response == null) {
				// Empty lists rather than nulls, so callers can stream the result without null
				// checks.
				return new ListPhysicalTapeDevicesInfoResponse(Collections.emptyList(), Collections.emptyList());
			}
			// Both lists start empty and are replaced only when the plugin reported entries, e.g.
			// a host with two drives and no libraries yields two sorted drives and an empty
			// changer list.
			List<PhysicalTapeStandaloneDriveInfoDto> drives = new ArrayList<>();
			List<PhysicalTapeLibraryChangerInfoDto> changers = new ArrayList<>();
			if (CollectionUtils.isNotNullAndNotEmpty(response.getDrives())) {

				drives = response.getDrives().stream().map(this::toDto)
						.sorted(Comparator.comparing(PhysicalTapeStandaloneDriveInfoDto::getPath))
						.collect(Collectors.toList());
			}
			if (CollectionUtils.isNotNullAndNotEmpty(response.getLibraries())) {

				changers = response.getLibraries().stream().map(changer -> {
					// Changer
					PhysicalTapeLibraryChangerInfoDto changerDto = new PhysicalTapeLibraryChangerInfoDto()
							.setUuid(changer.getIdentifier().getUuid()).setPath(changer.getIdentifier().getPath())
							.setDeviceName(changer.getName()).setScsiAddress(changer.getScsiAddress())
							.setSerialNumber(changer.getSerialNumber());

					// Drive
					if (CollectionUtils.isNotNullAndNotEmpty(changer.getDrives())) {
						// Library drives also carry their index, which the standalone drive DTO
						// does not have.
						changerDto.setDrives(changer.getDrives().stream()
								.map((drive) -> new PhysicalTapeLibraryDriveInfoDto()
										.setUuid(drive.getIdentifier().getUuid())
										.setPath(drive.getIdentifier().getPath())
										.setIndex(drive.getIdentifier().getIndex()).setDeviceName(drive.getName())
										.setScsiAddress(drive.getScsiAddress())
										.setSerialNumber(drive.getSerialNumber()))
								.sorted(Comparator.comparing((PhysicalTapeLibraryDriveInfoDto::getPath)))
								.collect(Collectors.toList()));
					}

					return changerDto;
				}).collect(Collectors.toList());
			}

			return new ListPhysicalTapeDevicesInfoResponse(drives, changers);

		} catch (TapeException t) {
			throw t;
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * Finds the device whose cartridges collection holds the given cartridge id, by joining on the
	 * cartridges alias.
	 */
	@Transactional(readOnly = true)
	public TapeDevice getTapeDeviceByAssignedCartridge(Long cartridgeId) throws TapeServiceException {
		try {
			return gr.getSingleByAttribute(TapeDevice.class, Restriction.withAlias("cartridges"), "cartridges.id", cartridgeId);
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * A standalone drive is itself the device. Any other container must be a
	 * TapeLibraryCartridgeContainer, or the cast throws ClassCastException, and its owning library
	 * is returned.
	 */
	@Transactional(readOnly = true)
	public TapeDevice getTapeDeviceFromContainer(TapeCartridgeContainer container) {
		if (container instanceof TapeDrive) {
			return gr.reattach((TapeDrive) container);
		}
		
		TapeLibraryCartridgeContainer tapeLibraryCartridgeContainer = gr.reattach((TapeLibraryCartridgeContainer) container);
		return gr.reattach(tapeLibraryCartridgeContainer.getLibrary());
	}

	@Transactional(readOnly = true)
	public TapeDevice getTapeDeviceByAssignedCartridge(TapeCartridge cartridge) throws TapeServiceException {
		try {
			return getTapeDeviceByAssignedCartridge(cartridge.getId());
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * Takes the device of the first cartridge the cartridge service returns for the savepoint.
	 */
	@Transactional(readOnly = true)
	public TapeDevice getTapeDeviceBySavepointId(long savepointId) throws TapeServiceException {
		try {
			Savepoint savepoint = gr.get(Savepoint.class, savepointId);
			TapeCartridge tapeCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(savepoint);
			return tapeCartridge.getDevice();
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * Same lookup as getTapeDeviceByAssignedCartridge by id, including its exception wrapping.
	 */
	@Transactional(readOnly = true)
	public TapeDevice getSourceDevice(Long onlineTapeCartridgeId) throws TapeServiceException {
		return getTapeDeviceByAssignedCartridge(onlineTapeCartridgeId);
	}
	
	/**
	 * Resolves where a cartridge is now, in this order: no device gives null; a standalone drive
	 * device gives the drive entity loaded by the device id; otherwise the library drive it is
	 * loaded in, then the library slot it sits in, or null when it has neither.
	 */
	@Transactional(readOnly = true)
	public TapeCartridgeContainer getCartridgeCurrentLocation(TapeCartridge cartridge) throws TapeServiceException {
		try {
			cartridge = gr.reattach(cartridge);
			if(cartridge.getDevice() == null) {
				return null;
			}
			TapeDevice device = gr.reattach(cartridge.getDevice());
			
			if(isStandaloneDrive(device)) {
				return gr.get(TapeDrive.class, device.getId());
			}
			
			if(cartridge.getLibraryDrive() != null) {
				return gr.reattach(cartridge.getLibraryDrive());
			}

			if(cartridge.getLibrarySlot() == null) {
				return null;
			}
			
			return gr.reattach(cartridge.getLibrarySlot());
		}catch(Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * Returns the devices whose default media pool is the given pool.
	 */
	public List<TapeDevice> getByMediaPool(TapeMediaPool mediaPool) throws TapeServiceException {
        try {
            return gr.getMultipleByAttribute(TapeDevice.class, null, "defaultMediaPool", mediaPool);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }
	
	/**
	 * Each query is a disjunction, matching devices whose current or desired assigned transporter
	 * is the host. Drives come first, and the libraries are appended to the same list, so that
	 * list must be modifiable.
	 */
	public List<TapeDevice> getDevicesReferencedBy(TransporterHost transporterHost) throws TapeServiceException {
		try {
			List<TapeDevice> tapeDevices = gr.getMultipleByAttribute(TapeDrive.class, Restriction.useDisjunction(), "assignedTransporter", transporterHost, "assignedTransporterDesired", transporterHost);
			tapeDevices.addAll(gr.getMultipleByAttribute(TapeLibrary.class, Restriction.useDisjunction(), "assignedTransporter", transporterHost, "assignedTransporterDesired", transporterHost));
			return tapeDevices;
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * Progress is stored on the device's state info, so the state info is saved rather than the
	 * device itself.
	 */
	public void setProgress(TapeDevice tapeDevice, int progress) throws TapeServiceException {
		try {
			tapeDevice = gr.reattach(tapeDevice);
			tapeDevice.getStateInfo().setProgress(progress);
			gr.save(tapeDevice.getStateInfo());
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * The long instance count is narrowed to int.
	 */
	public int countDevices() throws TapeServiceException {
		try {
			return (int) gr.getInstanceCount(TapeDevice.class);
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * Maps a plugin standalone drive to the DTO; the plugin's SCSI address goes into the DTO's
	 * address field.
	 */
	private PhysicalTapeStandaloneDriveInfoDto toDto(PluginTapeStandaloneDrive pluginDrive) {
		return new PhysicalTapeStandaloneDriveInfoDto().setUuid(pluginDrive.getIdentifier().getUuid())
				.setPath(pluginDrive.getIdentifier().getPath()).setDeviceName(pluginDrive.getName())
				.setAddress(pluginDrive.getScsiAddress()).setSerialNumber(pluginDrive.getSerialNumber());
	}
	
	public boolean isDevice(TargetTapeBackupStorage targetTapeBackupStorage) {
		return targetTapeBackupStorage instanceof TapeDevice;
	}
	
	/**
	 * Decided by the stored type value, while isDevice and the Drive overloads below decide by
	 * Java class.
	 */
	public boolean isLibrary(TapeDevice tapeDevice) {
		return TapeDevice.TYPE.TAPE_LIBRARY == tapeDevice.getType();
	}
	
	public boolean isStandaloneDrive(TapeDevice tapeDevice) {
		return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType();
	}
	
	public boolean isStandaloneDrive(Drive drive) {
		return drive instanceof TapeDrive;
	}
	public boolean isTapeLibraryDrive(Drive drive) {
		return drive instanceof TapeLibraryDrive;
	}
	
	public boolean isMediaPool(TargetTapeBackupStorage targetTapeBackupStorage) {
		return targetTapeBackupStorage instanceof TapeMediaPool;
	}
	
	/**
	 * Only media pools carry the auto-add flag; any other storage gives false.
	 */
	public boolean isAutoAddFreeTape(TargetTapeBackupStorage targetStorage) {
		return isMediaPool(targetStorage) ? ((TapeMediaPool) targetStorage).getAutoAddFreeTapes() : false;
	}
	
	/**
	 * Any type other than standalone drive is labeled as a tape library.
	 */
	private String getDeviceType(TapeDevice tapeDevice) {
		return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType() ? Lang.get("common.type.tapestandalonedrive")
				: Lang.get("common.type.tapelibrary");
	}
	
	/**
	 * Refresh is allowed only while nobody holds an exclusive lock on the device.
	 */
	public boolean canRefresh(TapeDevice tapeDevice) {
        return !lockService.isLockedExclusive(tapeDevice);
    }
	
	/**
	 * A device counts as refreshing while its state info status is UPDATING.
	 */
	@Transactional(readOnly = true)
	public boolean isRefreshing(TapeDevice tapeDevice) {
		tapeDevice = gr.reattach(tapeDevice);
		return StateInfo.STATUS.UPDATING == tapeDevice.getStateInfo().getStatus();
	}
	
	/**
	 * Anything that is not a media pool is treated as a tape device, so other storage types fail
	 * the cast.
	 */
	public String getTargetTapeBackupStorageText(TargetTapeBackupStorage targetTapeBackupStorage) {
		if (isMediaPool(targetTapeBackupStorage)) {
			return Lang.get("common.type.tapemediapool");
		}
		return getDeviceType((TapeDevice) targetTapeBackupStorage);
	}
	
	/**
	 * The setting is in seconds and is converted to milliseconds, e.g. a value of 30 returns
	 * 30000.
	 */
	public long getWaitTimeOutInMilliseconds() {
		return settingsService
				.getIntegerValue("system.tape.job.wait.for.timeout", SettingsConstants.STOP)
				* 1000;
	}
	
	/**
	 * Looks up the job integration registered for the device's type after converting it to
	 * TapeConstants.DEVICE_TYPE.
	 */
	public TapeDeviceJobServiceIntegration getTapeDeviceJobServiceIntegration(TapeDevice device) {
		return integrationLocatorService.getIntegrations(TapeDeviceJobServiceIntegration.class)
				.get(DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, device.getType()));
	}
	
	/**
	 * Returns null unless the device is exclusively locked with at least one reason; with several
	 * reasons only the first one the iterator yields is converted to text.
	 */
	public String getLockedExclusiveReason(TapeDevice tapeDevice) {
		if (lockService.isLockedExclusive(tapeDevice)) {
			// check reason
			LockedStatus lockedStatus = lockService.getLockedStatus(tapeDevice);
			if (!lockedStatus.getLockReasons().isEmpty()) {
				return convertLockedReasonText(lockedStatus.getLockReasons().iterator().next());
			}
		}
		return null;
	}
	
	/**
	 * Finds the device that holds the cartridge, then lets that device type's job integration
	 * eject it for the running job.
	 */
	public void ejectCartridgeInJobRunning(Job job, TapeCartridge cartridge) throws TapeServiceException {
		try {
			getTapeDeviceJobServiceIntegration(getTapeDeviceByAssignedCartridge(cartridge)).ejectCartridge(job,
					cartridge);
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * Same rule as the device overload, applied to a cartridge container's own lock.
	 */
	public String getLockedExclusiveReason(TapeCartridgeContainer cartridgeContainer) {
		if (lockService.isLockedExclusive(cartridgeContainer)) {
			// check reason
			LockedStatus lockedStatus = lockService.getLockedStatus(cartridgeContainer);
			if (!lockedStatus.getLockReasons().isEmpty()) {
				return convertLockedReasonText(lockedStatus.getLockReasons().iterator().next());
			}
		}
		return null;
	}
	
	/**
	 * Decided by Java class rather than stored type: null gives the not-available label, and any
	 * device that is neither a TapeDrive nor a TapeLibrary throws FeatureNotSupportedException.
	 */
	public String getl7DeviceType(TapeDevice device) {
		
		if (device == null) {
			return Lang.get("common.na");
		}
		
		if (device instanceof TapeDrive) {
			return Lang.get("common.type.tapestandalonedrive");
		}
		
		if (device instanceof TapeLibrary) {
			return Lang.get("common.type.tapelibrary");
		}
		
		throw new FeatureNotSupportedException("Device type unsupported");
	}
	
	/**
	 * Standalone drives and library drives share the drive label. Normal slots and mail slots get
	 * their own labels, null gives not available, and any other container throws
	 * FeatureNotSupportedException.
	 */
	public String getl7TapeCartridgeContainerType(TapeCartridgeContainer container) {
		
		if (container == null) {
			return Lang.get("common.na");
		}
		
		if (container instanceof TapeDrive) {
			return Lang.get("common.type.drive");
		}
		
		if (container instanceof TapeLibraryDrive) {
			return Lang.get("common.type.drive");
		}
		
		if (container instanceof TapeLibraryNormalSlot) {
			return Lang.get("common.type.slot");
		}
		
		if (container instanceof TapeLibraryMailSlot) {
			return Lang.get("common.type.tapelibrarymailslot");
		}
		
		throw new FeatureNotSupportedException("Tape cartridge container type unsupported");
	}
	
	/**
	 * Known device and cartridge lock reasons map to localized messages; a null reason gives null,
	 * and any other reason falls back to its raw value.
	 */
	private String convertLockedReasonText(LockingConstants.LOCK_REASON reason) {
		
		if (reason == null)
			return null;

		switch (reason) {
		//constant for tape device
		case DISCOVER_TAPE_DEVICE:
			return Lang.get("services.tape.device.lock.discover");
		case REFRESH_TAPE_DEVICE:
			return Lang.get("services.tape.device.lock.refresh");
		case EDIT_TAPE_DEVICE:
			return Lang.get("services.tape.device.lock.edit");
		case DELETE_TAPE_DEVICE:
			return Lang.get("services.tape.device.lock.delete");
		case ATTACH_TAPE_DEVICE:
			return Lang.get("services.tape.device.lock.attach");
		case DETACH_TAPE_DEVICE:
			return Lang.get("services.tape.device.lock.detach");
		
		//constant for tape cartridge
		case SCAN_TAPE_CARTRIDGE:
			return Lang.get("services.tape.cartridge.lock.scan");
		case CHANGE_SLOT_TAPE_CARTRIDGE:
			return Lang.get("services.tape.cartridge.lock.changeslot");
		case LOAD_TAPE_CARTRIDGE:
			return Lang.get("services.tape.cartridge.lock.load");	
		case UNLOAD_TAPE_CARTRIDGE:
			return Lang.get("services.tape.cartridge.lock.unload");
		case ERASE_TAPE_CARTRIDGE:
			return Lang.get("services.tape.cartridge.lock.erase");
		case MARK_AS_FREE_TAPE_CARTRIDGE:
			return Lang.get("services.tape.cartridge.lock.markasfree");
		case INIT_TAPE_CARTRIDGE:
			return Lang.get("services.tape.cartridge.lock.initialize");
		case CLEAN_DRIVE:
			return Lang.get("services.tape.cartridge.lock.clean");
		
		default:
			return reason.getValue();
		}
	}
	
	/**
	 * An id that resolves to no device is ignored; otherwise the viewed time is set to the current
	 * time and saved.
	 */
	public void updateLastViewed(Long id) throws TapeServiceException {
		try {
			TapeDevice tapeDevice = gr.get(TapeDevice.class, id);
			if (tapeDevice != null) {
				tapeDevice.setViewed(DatetimeUtils.getCurrentDatetime());
				gr.save(tapeDevice);
			}
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}
	
	/**
	 * Runs without a Spring transaction, since propagation NOT_SUPPORTED suspends any caller
	 * transaction. It returns false early when a job run holds the device's lock.
	 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public boolean isConfigChangedOnRefresh(long id) throws TapeServiceException, TapeException {
		//load tape device from database
		TapeDevice tapeDevice = gr.get(TapeDevice.class, id);
		
		//return false if device locked by a job run
		if (LockUtils.isLockedByJobRun(lockService.getLockedStatus((tapeDevice)))) return false;
		
		// From here the device is assumed to exist, since the log call uses it directly.
		alerter.l7info(Options.prefixedBy(tapeDevice), "services.tape.device.config.change.detection", new Object[]{tapeDevice.toShortString()});
		
		// For a library: snapshot the stored configuration, list the host without rescan, and
		// inspect the difference. The job-run lock is checked again after the plugin call because
		// a job may have started meanwhile. UPDATED is applied under an exclusive refresh lock,
		// DRIVES_UNAVAILABLE throws, and only CONFIG_CHANGED returns true; e.g. inspect and apply
		// both returning UPDATED removes the plugin service and returns false.
		if (tapeDevice instanceof TapeLibrary) {
			//take snapshot
			TapeLibraryRefreshConfigurationService.Snapshot before= tapeLibraryRefreshConfigurationService.snapshot(id);
			
			//load config from plugin
			ListPhysicalTapeDevicesInfoResponse physical = listPhysicalTapeDevices(before.transporterId(), null);
			
			
			
			//inspect result
			TapeLibraryRefreshConfigurationService.Result result = tapeLibraryRefreshConfigurationService.inspect(before,physical);
			
			//return false if job run happen
			if (LockUtils.isLockedByJobRun(lockService.getLockedStatus((tapeDevice)))) return false;
			
			// The exclusive lock stops a concurrent refresh or edit from changing the library
			// while the snapshot is applied.
			if (result == TapeLibraryRefreshConfigurationService.Result.UPDATED) {
				//if detect changes, locked and execute the apply
				LockResult updateLock = lockService.lock(LockRequest.exclusive(tapeDevice, LockOwner.create(Lang.get("services.tape.library.discovery.lock.owner")), true, 0, 0, LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE));
				// Losing the lock to a job run is not an error and returns false; losing it to
				// anything else is reported as TAPE_DRIVE_BUSY.
				if (updateLock.notGranted()) {
					if (LockUtils.isLockedByJobRun(lockService.getLockedStatus((tapeDevice)))) return false;
					throw new TapeException().setReason(com.company.product.api.plugin.features.tape.TapeConstants.REASON.TAPE_DRIVE_BUSY);
				}
				// Apply may return a new result. When it is UPDATED the library's plugin service
				// is removed, and the lock is released in the finally block even if apply throws.
				try {
					result = tapeLibraryRefreshConfigurationService.apply(before,physical);
					if (result == TapeLibraryRefreshConfigurationService.Result.UPDATED) {
						tapeLibraryPluginService.removeService(id);
					}
				}finally {
					lockService.unlock(updateLock);
				}
			}
			
			//fail if the library drives are unavailable
			if (result == TapeLibraryRefreshConfigurationService.Result.DRIVES_UNAVAILABLE) throw new TapeException(Lang.get("services.tape.reason.library.drives.unavailable")).setReason(com.company.product.api.plugin.features.tape.TapeConstants.REASON.TAPE_LIBRARY_DRIVES_UNAVAILABLE);
				
			// After an applied update the result is UPDATED, so the method reports false; only a
			// change that inspect reports as CONFIG_CHANGED returns true.
			return result == TapeLibraryRefreshConfigurationService.Result.CONFIG_CHANGED;
		} else {		
			// For a standalone drive the host is listed with a rescan, and a change means no
			// reported drive has the stored uuid. An inaccessible host reports no drives, so
			// noneMatch on the empty list returns true.
			TransporterHost th = gr.reattach(tapeDevice.getAssignedTransporter());
			ListPhysicalTapeDevicesInfoResponse phyResponse = listPhysicalTapeDevices(th.getId(), tapeDevice);
			TapeDrive tapeDrive = gr.reattach((TapeDrive) tapeDevice);
			return phyResponse.getDrives().stream().noneMatch(drive -> drive.getUuid().equals(tapeDrive.getUuid()));
		}
	}


	/**
	 * Returns true only when the library's changer path is among the reported changers and at
	 * least one configured drive path is not among any reported drive path. Paths are normalized
	 * on both sides, e.g. configured /dev/nst0 and /dev/nst1 with only /dev/nst0 visible gives
	 * true. Every early exit and any Throwable, which is logged, give false.
	 */
	public boolean isChangerVisibleButDrivesMissing(long id) {
		try {
			TapeDevice tapeDevice = gr.get(TapeDevice.class, id);
			if (!(tapeDevice instanceof TapeLibrary)) {
				return false;
			}

			TapeLibrary library = gr.reattach((TapeLibrary) tapeDevice);
			if (library.getAssignedTransporter() == null || library.getPath() == null) {
				return false;
			}

			// Drives whose path normalizes to null are ignored, and a library left with no usable
			// drive paths gives false.
			List<TapeLibraryDrive> configuredDrives = tapeLibraryService.getDrives(library, false);
			if (configuredDrives == null || configuredDrives.isEmpty()) {
				return false;
			}

			Set<String> configuredDrivePaths = new HashSet<>();
			for (TapeLibraryDrive drive : configuredDrives) {
				String normalizedPath = normalizeTapeDevicePath(drive.getPath());
				if (normalizedPath != null) {
					configuredDrivePaths.add(normalizedPath);
				}
			}
			if (configuredDrivePaths.isEmpty()) {
				return false;
			}

			// Passing the library makes the listing a rescan.
			ListPhysicalTapeDevicesInfoResponse response =
					listPhysicalTapeDevices(library.getAssignedTransporter().getId(), library);

			if (response == null || response.getChangers() == null) {
				return false;
			}

			String changerPath = normalizeTapeDevicePath(library.getPath());
			if (changerPath == null) {
				return false;
			}

			boolean changerVisible = response.getChangers().stream()
					.map(PhysicalTapeLibraryChangerInfoDto::getPath)
					.map(TapeService::normalizeTapeDevicePath)
					.anyMatch(changerPath::equals);
			if (!changerVisible) {
				return false;
			}

			// A configured drive counts as visible whether the host reports it as a standalone
			// drive or under any changer, not only this library's changer.
			Set<String> visibleDrivePaths = new HashSet<>();
			if (response.getDrives() != null) {
				for (PhysicalTapeStandaloneDriveInfoDto drive : response.getDrives()) {
					String normalizedPath = normalizeTapeDevicePath(drive.getPath());
					if (normalizedPath != null) {
						visibleDrivePaths.add(normalizedPath);
					}
				}
			}
			for (PhysicalTapeLibraryChangerInfoDto changer : response.getChangers()) {
				if (changer.getDrives() == null) {
					continue;
				}
				for (PhysicalTapeLibraryDriveInfoDto drive : changer.getDrives()) {
					String normalizedPath = normalizeTapeDevicePath(drive.getPath());
					if (normalizedPath != null) {
						visibleDrivePaths.add(normalizedPath);
					}
				}
			}

			for (String configuredPath : configuredDrivePaths) {
				if (!visibleDrivePaths.contains(configuredPath)) {
					return true;
				}
			}

			return false;
		} catch (Throwable t) {
			alerter.error(t);
			return false;
		}
	}

	/**
	 * Trims the path, turns backslashes into slashes and strips trailing slashes, but keeps a lone
	 * "/"; a blank path gives null. Windows-style paths, UNC or a drive letter plus colon, are
	 * lowercased so their comparison ignores case, e.g. " C:\Tape0\ " becomes "c:/tape0", while
	 * "/dev/nst0/" becomes "/dev/nst0" with case kept.
	 */
	private static String normalizeTapeDevicePath(String path) {
		if (path == null) {
			return null;
		}
		String normalizedPath = path.trim().replace('\\', '/');
		while (normalizedPath.length() > 1 && normalizedPath.endsWith("/")) {
			normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
		}
		if (normalizedPath.isEmpty()) {
			return null;
		}
		boolean isWindowsPath = normalizedPath.startsWith("//")
				|| (normalizedPath.length() > 1
				&& Character.isLetter(normalizedPath.charAt(0))
				&& normalizedPath.charAt(1) == ':');
		return isWindowsPath ? normalizedPath.toLowerCase(Locale.ROOT) : normalizedPath;
	}
   /**
    * Backup copy is checked first, then recovery to a repository; any other job gets the VM
    * recovery reason.
    */
   public LockingConstants.LOCK_REASON getLockReason(Job job) {
   	return job.isBackupCopyToTape() ? LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN : job.isRecoveryTapeBackupToRepository() ? LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE ;
   }
	
}
