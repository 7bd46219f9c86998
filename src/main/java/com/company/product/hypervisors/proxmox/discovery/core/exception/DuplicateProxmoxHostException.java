package com.company.product.hypervisors.proxmox.discovery.core.exception;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

/**
 * The host or cluster is already added as another discovery item, which it names.
 */
public class DuplicateProxmoxHostException extends Exception {

	private final ProxmoxDiscoveryItem existingDi;

	public DuplicateProxmoxHostException(ProxmoxDiscoveryItem existingDi) {
		this.existingDi = existingDi;
	}

	public ProxmoxDiscoveryItem getExistingDi() {
		return existingDi;
	}

}
