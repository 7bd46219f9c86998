/*
 * Keeps a VM's stored network interfaces in line with its Proxmox configuration. update matches
 * each configured NIC by uuid, creates it if missing and refreshes its MAC, VLAN tag and network
 * link. It stamps each one with the pass timestamp, then removes every NIC that lacks that
 * timestamp. Networks are resolved through NetworkService on the VM's host by the NIC's bridge
 * name.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.i18n.RenderingUtils;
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

@Service("ProxmoxVirtualNicService")
public class VirtualNicService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private NetworkService networkService;

	/**
	 * Blank or non-numeric tags give null, so a bad tag never fails the update. For example, " 10
	 * " gives 10, while "x" gives null.
	 */
	private static Integer parseVlanTag(String tag) {
		if (StringUtils.isBlank(tag))
			return null;
		try {
			return Integer.valueOf(tag.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The name is set only when a NIC is created, while MAC, VLAN tag, network and timestamp are
	 * overwritten on every pass.
	 */
	public void update(VirtualMachineConfig proxmoxVm, ProxmoxDiscoveryItem di, VirtualMachine vm,
			DateTime timestamp) throws ProxmoxException, ProxmoxDiscoveryServiceException {
		Map<String, VirtualNic> existingNics = new HashMap<>(vm.getVirtualNics().size());
		for (VirtualNic nic : vm.getVirtualNics())
			existingNics.put(nic.getUuid(), nic);

		List<com.company.product.libs.proxmox.model.VirtualNic> networks = proxmoxVm.getNetworks() == null
				? Collections.emptyList()
				: proxmoxVm.getNetworks();
		for (com.company.product.libs.proxmox.model.VirtualNic nic : networks) {
			String uuid = nic.getUuid();
			// The bridge name is used as the network uuid in the lookup below.
			String networkId = nic.getBridge();
			// find or create nic
			VirtualNic existingNic = existingNics.get(uuid);
			if (existingNic == null) {
				existingNic = new VirtualNic().setName(nic.getName()).setUuid(uuid).setInstalledInVm(vm);
				vm.getVirtualNics().add(existingNic);
				existingNics.put(uuid, existingNic);
			}

			existingNic.setMac(nic.getMac()).setVlanTag(parseVlanTag(nic.getTag())).setUpdated(timestamp);

			Network network = null;
			// The link is set only on an exact single match. Zero or several matches log a warning
			// and store null, which clears any earlier link.
			List<Network> networkList = networkService.getByUuid(vm.getHost(), networkId);
			if (networkList.size() == 1)
				network = networkList.get(0);
			else if (networkList.isEmpty())
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.nic.network.not.found", networkId);
			else
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.nic.no.unique.network", networkId);

			existingNic.setNetwork(network);
		}

		// delete all nics that have not been updated
		for (Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator(); iterator.hasNext();) {
			VirtualNic nic = iterator.next();
			// A NIC that is absent from the config keeps an older timestamp and is removed. Its
			// MAC goes through RenderingUtils before it is logged.
			if (!nic.getUpdated().equals(timestamp)) {
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.nic.removing.nic", nic.getName(),
						RenderingUtils.obfuscate(nic.getMac()));
				iterator.remove();
			}
		}
	}
}
