/*
 * Keeps a VM's stored disks in line with its Proxmox configuration, using a timestamp as a
 * mark-and-sweep marker. update indexes the current disks by uuid, and updateVirtualDisks creates
 * or refreshes each supported disk and stamps it. update then removes every disk that did not get
 * this pass's timestamp. Each disk's storage is found through StorageService by the prefix of the
 * disk's storage field, on the VM's host. The result tells whether the VM still has at least one
 * valid disk.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("ProxmoxVirtualDiskService")
public class VirtualDiskService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private StorageService storageService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Returns false when no valid disk remains, including when the VM ends up with no disks at
	 * all. The same timestamp must mark the whole pass, since any disk not stamped with it is
	 * removed.
	 */
	public boolean update(VirtualMachineConfig proxmoxVm, ProxmoxDiscoveryItem di, VirtualMachine vm, DateTime timestamp)
			throws ProxmoxException, ProxmoxDiscoveryServiceException {

		boolean vmSupported = true;
		// Disks are indexed by uuid, so when two share a uuid only the last one is matched.
		Map<String, VirtualDisk> existingDisks = new HashMap<>(vm.getVirtualDisks().size());
		for (VirtualDisk disk : vm.getVirtualDisks()) {

			existingDisks.put(disk.getUuid(), disk);
		}

		// Stamping must finish before the sweep below, or refreshed disks would be removed.
		updateVirtualDisks(proxmoxVm, di, vm, timestamp, existingDisks);

		for (Iterator<VirtualDisk> iterator = vm.getVirtualDisks().iterator(); iterator.hasNext();) {
			VirtualDisk disk = iterator.next();
			// Disks skipped during the update (cdrom media, no storage or unknown storage) keep an
			// older timestamp and are removed here as well.
			if (!disk.getUpdated().equals(timestamp)) {
				// delete all disks that have not been updated
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.removing.disk", disk.getName(), disk.getUuid(), disk.isValid());
				iterator.remove();
			}
		}
		
		// a VM without any valid disk is not supported
		boolean hasValidDisk = false;
		for (VirtualDisk vd : vm.getVirtualDisks()) 
			if (vd.isValid()) {
				hasValidDisk = true;
				break;
			}
		
		if (!hasValidDisk) {
			vmSupported = false;
		}
		return vmSupported;
	}

	private void updateVirtualDisks(VirtualMachineConfig proxmoxVmConfig, ProxmoxDiscoveryItem di, VirtualMachine vm,
			DateTime timestamp, Map<String, VirtualDisk> existingDisks) throws ProxmoxDiscoveryServiceException {
		// A null disk list counts as empty, so the sweep then removes every disk.
		List<com.company.product.libs.proxmox.model.VirtualDisk> disks = proxmoxVmConfig.getDisks() == null ? Collections.emptyList() : proxmoxVmConfig.getDisks();

		for (com.company.product.libs.proxmox.model.VirtualDisk disk : disks) {

			alerter.l7info(Options.prefixedBy(di), "proxmox.services.disk.start", disk.toString());
			if (!isSupported(disk)) {
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.disk.storage.skip", disk.getUuid());
				continue;
			}
			// A disk whose storage cannot be resolved on the VM's host is skipped, and the sweep
			// drops it.
			ProxmoxStorage storage = getStorage(vm.getHost(), disk);
			if (storage == null) {
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.disk.storage.skip1", disk.getUuid());
				continue;
			}
			String uuid = disk.getUuid();

			// get disk
			VirtualDisk existingDisk = existingDisks.get(uuid);
			// A new disk goes into both the VM and the index, so a repeated uuid later in the same
			// config updates the same object.
			if (existingDisk == null) {
				existingDisk = new VirtualDisk().setInstalledInVm(vm);
				vm.getVirtualDisks().add(existingDisk);
				existingDisks.put(uuid, existingDisk);
			}
			// A disk counts as valid only when its size is present and positive. A size of null or
			// 0 keeps the disk but marks it invalid.
			boolean isValidDisk = disk.getSize() != null && disk.getSize() > 0;
			existingDisk.setName(disk.getName()).setUuid(uuid)
					.setValid(disk.getSize() != null && disk.getSize() > 0)
					.setStorage(storage).setUpdated(timestamp)
					// TODO AllocatedSpace
					.setAllocatedInKb((long) CommonConstants.NO_DATA)
					.setCapacityInKb(disk.getSize());
			alerter.l7info("proxmox.services.disk.found", existingDisk.getName(), existingDisk.toString());
		}
	}

	/**
	 * Only media equal to "cdrom" is excluded, and a null media counts as an ordinary disk.
	 */
	boolean isSupported(com.company.product.libs.proxmox.model.VirtualDisk disk) {
		return disk.getMedia() == null || !disk.getMedia().equals("cdrom") ;
	}

	/**
	 * The storage id is the text before the first colon, or the whole string if there is none. For
	 * example, "local:vm-1" gives "local". When several records match on the host, the first one
	 * is used.
	 */
	private ProxmoxStorage getStorage(ProxmoxHost host, com.company.product.libs.proxmox.model.VirtualDisk disk)
			throws ProxmoxDiscoveryServiceException {
		if (disk.getStorage() == null || disk.getStorage().isEmpty()) {
			return null;
		}
		String storageUuid = StringUtils.substringBefore(disk.getStorage(), ":");
		List<ProxmoxStorage> storages = storageService.getByUuid(host, storageUuid);
		return storages.isEmpty() ? null : storages.get(0);
	}

	/**
	 * Lists every disk that references the given storage record.
	 */
	public List<VirtualDisk> getDisksOnStorage(ProxmoxStorage storage) throws ProxmoxDiscoveryServiceException {

		try {
			return gr.getMultipleByAttribute(VirtualDisk.class, null, "storage", storage);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
